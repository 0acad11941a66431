/*
 * Writes each document to the single configured output path, creating missing parent directories
 * first, and passes the document on unchanged as the only result. Every call targets the same
 * file.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;

public class FileWriter extends FileSystemWriter {

	public FileWriter(String params)
			throws TransformerConfigurationException, Defaults.DefaultsException {
		super(params);
	}

	@Override
	public List<Document> go(Document source) throws TransformerException, IOException {
		// Making the path absolute first gives a relative name such as "out.xml" a parent
		// directory, resolved against the working directory.
		getOutput().getAbsoluteFile().getParentFile().mkdirs();
		write(source, getOutput());
		List<Document> result = new ArrayList<Document>(1);
		result.add(source);
		return result;
	}

}
