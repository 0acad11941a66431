/*
 * Static helpers shared by the transformation code. They convert DOM collections into Java
 * collections, list or delete directory trees, and create uniquely named temporary directories.
 * They also read a stream as UTF-8 text, build XPath objects with a fixed set of namespace
 * prefixes, and run an identity XML copy.
 */
package eu.quavaza.transform;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import net.sf.saxon.TransformerFactoryImpl;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.kb.xml.SimpleNamespaceContext;

public abstract class Utils {
	/**
	 * Bound to prefix `a` by `XPathProvider.newXPath`; the book namespace is bound to `b`.
	 */
	public static final String quavazaArticleNamespace = "http://jats.nlm.nih.gov";
	public static final String quavazaBookNamespace = "http://quavaza.org/schema/2.0/quavaza-book";

	/***
	 * @param nodes
	 *            {@link NodeList} to transform to {@link List<Node>}
	 * @return a {@link List<Node>} containing the nodes in a {@link NodeList}
	 */
	public static List<Node> nodeListToList(NodeList nodes) {
		// Copies the references into a snapshot, so later changes to a live `NodeList` do not
		// affect the returned list.
		List<Node> list = new ArrayList<Node>(nodes.getLength());
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i));
		}
		return list;
	}

	/***
	 * @param nnm
	 *            a {@link NamedNodeMap} to transform
	 * @return a {@link Map<String,Node>} whose keys are node names and whose
	 *         values are nodes
	 */
	public static Map<String, Node> namedNodeMapToMap(NamedNodeMap nnm) {
		Map<String, Node> map = new HashMap<String, Node>(nnm.getLength());
		for (int i = 0; i < nnm.getLength(); i++) {
			Node node = nnm.item(i);
			// If two nodes share a name, the later one overwrites the earlier one.
			map.put(node.getNodeName(), node);
		}
		return map;
	}

	/***
	 * @param root
	 *            the top level directory
	 * @param filter
	 *            file name filter, or null to accept all files
	 * @return a {@link List<File>} of all files under the given directory
	 *         filtered by the given filter.
	 */
	public static List<File> recursiveFileList(File root,
			FilenameFilter filter) {
		List<File> result = new ArrayList<File>();
		// `root` must be a readable directory; otherwise `listFiles` returns null and this line
		// fails.
		List<File> filesAndDirs = Arrays.asList(root.listFiles());
		// Sorting by path makes the order deterministic: files and subdirectory contents are
		// interleaved in name order.
		Collections.sort(filesAndDirs);
		for (File file : filesAndDirs) {
			// Names starting with a dot are skipped for both files and directories. The filter
			// applies only to files; directories are always descended into.
			if (file.isFile()
					&& (filter == null || filter.accept(root, file.getName()))
					&& !file.getName().matches("^\\..*")) {
				result.add(file);
			} else if (!file.isFile() && !file.getName().matches("^\\..*")) {
				result.addAll(recursiveFileList(file, filter));
			}

		}
		return result;
	}

	/***
	 * Deletes directory with all subdirectories and files
	 *
	 * @param file
	 */
	public static void recursiveDelete(File file) {
		// Children go first because `File.delete` does not remove a non-empty directory; its
		// result is not checked.
		if (file.isDirectory())
			for (File child : file.listFiles())
				recursiveDelete(child);
		file.delete();
	}

	/**
	 * Format with second resolution, shared by all calls.
	 */
	private static final DateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd_HH-mm-ss");

	public static File getNewTempDir(String prefix) {
		int n = 0;
		File temp;
		// Tries `prefix_TIMESTAMP`, then `prefix_TIMESTAMP_1`, `_2` and so on until a name is
		// unused. The timestamp is re-read on each attempt.
		do {
			temp = new File(System.getProperty("java.io.tmpdir") + "/" + prefix
					+ "_" + formatter.format(new Date())
					+ (n != 0 ? "_" + n : ""));
			n++;
		} while (temp.exists());

		// The result of `mkdirs` is not checked; the path is returned either way.
		temp.mkdirs();
		return temp;
	}

	/**
	 * `bufferSize` must be positive. On an I/O failure the method returns whatever text was
	 * appended before it.
	 */
	public static String inputStreamToString(InputStream is, int bufferSize) {
		char[] buffer = new char[bufferSize];
		StringBuilder out = new StringBuilder();
		try {
			Reader in = new InputStreamReader(is, "UTF-8");
			try {
				for (;;) {
					// `read` returns -1 at end of stream, which ends the loop.
					int rsz = in.read(buffer, 0, buffer.length);
					if (rsz < 0) {
						break;
					}
					out.append(buffer, 0, rsz);
				}
			} finally {
				in.close();
			}
		} catch (UnsupportedEncodingException ex) {

		} catch (IOException ex) {

		}
		return out.toString();
	}

	/***
	 * {@link XPath} provider with appropriate namespace bindings.
	 *
	 */
	public static class XPathProvider {
		/**
		 * One factory shared by all `newXPath` calls.
		 */
		private static final XPathFactory xpf = XPathFactory.newInstance();

		/**
		 * Each call builds a fresh map and XPath, so callers do not share namespace state.
		 */
		public static XPath newXPath() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("a", quavazaArticleNamespace);
			map.put("b", quavazaBookNamespace);
			return makeXPath(map);
		}

		/**
		 * Adds five more prefixes to the given map, which is then owned by the new namespace
		 * context.
		 */
		private static XPath makeXPath(Map<String, String> map) {
			map.put("oai_dc", "http://www.openarchives.org/OAI/2.0/oai_dc/");
			map.put("dc", "http://purl.org/dc/elements/1.1/");
			map.put("bwmeta", "http://yadda.sybeto.edu.pl/bwmeta-2.1.0.xsd");
			map.put("mets", "http://www.loc.gov/METS/");
			map.put("xlink", "http://www.w3.org/1999/xlink");
			XPath xpath = xpf.newXPath();
			xpath.setNamespaceContext(new SimpleNamespaceContext(map));
			return xpath;
		}
	}

	/***
	 * Provider of generic XML identity transformation.
	 *
	 */
	public static class CopyTransformer {
		/**
		 * The Saxon factory is instantiated directly instead of being chosen by JAXP lookup.
		 */
		private static final TransformerFactory tf = new TransformerFactoryImpl();
		private static final Transformer t;
		static {
			try {
				// `newTransformer()` with no stylesheet gives an identity transform. A failure
				// here surfaces at class initialisation.
				t = tf.newTransformer();
			} catch (TransformerConfigurationException e) {
				throw new RuntimeException(e);
			}
		}

		public static void go(Source source, Result result)
				throws TransformerException {
			// All calls share this one `Transformer` instance.
			t.transform(source, result);
		}

	}
}
