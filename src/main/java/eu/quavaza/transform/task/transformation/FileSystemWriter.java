/*
 * Base class for writers that send documents to a path on disk. The constructor splits its
 * parameter string: the first part is the output path, after default-root replacement, and a
 * "clean" flag empties that target first. Any other parts stay available to subclasses.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;

public abstract class FileSystemWriter extends Writer {
    private final File output;
    private List<String> params = new ArrayList<String>();
    
    public FileSystemWriter(String params) throws TransformerConfigurationException, Defaults.DefaultsException {
		List<String> paramsList = new ArrayList<String> (Arrays.asList(params.split(paramSeparator)));
		String outputPath = paramsList.remove(0);
		this.output = new File(Defaults.replaceDefaultRoot(outputPath));
		// The flag is removed before the existence check, so "clean" never reaches the remaining
		// params, even when there is nothing to delete. Only its first occurrence is removed. For
		// a directory, only entries whose names do not start with a dot are deleted, and the
		// directory itself is kept.
		if (paramsList.remove("clean") && output.exists()) {
			if (output.isFile()) 
				output.delete();
			else if (output.isDirectory()) {
				for (File f : output.listFiles(new DoesNotStartWithDotFilenameFilter())) {
					Utils.recursiveDelete(f);
				}
			}
		}
		this.params.addAll(paramsList);
	}

	protected File getOutput() {
		return output;
	}

	protected List<String> getRemainingParams() {
		return params;
	}
	
    private class DoesNotStartWithDotFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return !name.startsWith(".");
		}
    	
    }
}
