/*
 * Loads a chain of config files starting at defaults.conf, merges them, and serves XSLT parameters
 * and root paths from the result. getProps follows each file's redirect key to the next file. It
 * layers the files so that the first file read overrides those it redirects to, and it expands
 * {path.prefix} along the way. Each accessor caches its result in a static field on first call, so
 * later file edits are not seen. replaceDefaultRoot fills root placeholders in caller paths.
 */
package eu.quavaza.transform;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class Defaults {

	private static Properties props;
	private static Map<String, String> xsltParams;
	private static String inputRoot;
	private static String outputRoot;

	private static Properties getProps() throws DefaultsException {
		if (props == null) {
			File configFile = new File("defaults.conf");
			List<Properties> propsList = new ArrayList<Properties>();
			Set<String> files = new HashSet<String>();
			do {
				files.add(configFile.getAbsolutePath());
				Properties temp = new Properties();
				try {
					// Each name is tried as a classpath resource first, and only then as a file
					// relative to the working directory.
					InputStream fileStream =
							Thread.currentThread().getContextClassLoader().getResourceAsStream(configFile.getPath());
					if (fileStream == null)
						fileStream = new FileInputStream(configFile);
					try {
						temp.load(fileStream);
					} finally {
						fileStream.close();
					}
				} catch (Exception e) {
					throw new DefaultsException("Can't open config file : " + configFile, e);
				}
				// Inserting at the front reverses read order: if defaults.conf redirects to
				// a.conf, the merge applies a.conf first, so defaults.conf wins on shared keys.
				propsList.add(0, temp);

				String redirect = temp.getProperty("redirect");
				if (redirect == null)
					configFile = null;
				else {
					// A redirect resolves against the directory of the file naming it; for the
					// top-level defaults.conf that parent is null, so it resolves against the
					// working directory.
					configFile = new File(configFile.getParent(), redirect);
					if (files.contains(configFile.getAbsolutePath()))
						throw new DefaultsException("Redirect loop in config files : " + configFile);
				}

			} while (configFile != null);

			Map<Object, Object> conf = new HashMap<Object, Object>();
			// Tracks the latest path.prefix merged so far, so a value can only use a prefix
			// defined in its own file or in one merged earlier.
			String pathPrefix = null;
			for (Properties p : propsList) {
				if (p.containsKey("path.prefix")) {
					pathPrefix = (String) p.get("path.prefix");
				}
				for (Map.Entry<Object, Object> entry : p.entrySet()) {
					String value = (String) entry.getValue();
					if (value.contains("{path.prefix}")) {
						if (pathPrefix == null) {
							throw new DefaultsException("{path.prefix} present as value but no path.prefix is defined.");
						}
						value = value.replace("{path.prefix}", pathPrefix);
					}
					conf.put(entry.getKey(), value);
				}
			}
			conf.remove("redirect");
			props = new Properties();
			props.putAll(conf);
		}
		return props;
	}

	public static Map<String, String> getXsltParams() throws DefaultsException {
		if (xsltParams == null) {
			xsltParams = new HashMap<String, String>();
			for (Map.Entry<Object, Object> entry : getProps().entrySet()) {
				String key = (String) entry.getKey();
				if (key.startsWith("xslt.param.")) {
					// Drops the prefix, so xslt.param.lang=en becomes the parameter lang=en.
					xsltParams.put(key.replaceAll("^xslt.param.", ""), (String) entry.getValue());
				}
			}
		}
		return xsltParams;
	}

	private static String getInputRoot() throws DefaultsException {
		if (inputRoot == null) {
			inputRoot = getProps().getProperty("input.root");
			if (inputRoot == null) {
				throw new DefaultsException("input.root is undefined.");
			}
		}
		return inputRoot;
	}

	public static String getOutputRoot() throws DefaultsException {
		if (outputRoot == null) {
			outputRoot = getProps().getProperty("output.root");
			if (outputRoot == null) {
				throw new DefaultsException("output.root is undefined.");
			}
		}
		return outputRoot;
	}

	public static String replaceDefaultRoot(String basePath) throws DefaultsException {
		String path = basePath;
		// Output root is substituted before input root, and a missing root raises an error only
		// when its placeholder occurs.
		if (path.contains("{DefaultOutputRoot}")) {
			path = path.replace("{DefaultOutputRoot}", getOutputRoot());
		}

		if (path.contains("{DefaultInputRoot}")) {
			path = path.replace("{DefaultInputRoot}", getInputRoot());
		}

		if (path.contains("{java.temp.dir}")) {
			// The trailing slash is dropped, so a temp dir of /tmp/ turns {java.temp.dir}/x into
			// /tmp/x.
			path = path.replace("{java.temp.dir}", System.getProperty("java.io.tmpdir").replaceFirst("/$", ""));
		}
		return path;
	}

	public static class DefaultsException extends Exception {

		private static final long serialVersionUID = -1621620715836503103L;

		public DefaultsException(String message) {
			super(message);
		}

		public DefaultsException(String message, Throwable cause) {
			super(message, cause);
		}

	}

}
