/*
 * Writes each document into the output directory as one XML file. The file is named after the
 * original name stored on the document as user data or, when there is none, after the next unused
 * number. The document is passed on unchanged as the only result.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.task.input.InputTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class LiteralWriter extends FileSystemWriter {


    /**
     * Holds only the numbered files this instance has used, because named outputs are never added.
     * A number is therefore unique only among numbered files.
     */
    private final Set<File> written = new HashSet<File>();
    

    public LiteralWriter(String params) throws
            TransformerConfigurationException, XPathExpressionException,
            Defaults.DefaultsException {
        super(params);
    }

    public List<Document> go(Document source) throws TransformerException,
            IOException {
    	List<Document> result = new ArrayList<Document>(1);
    	result.add(source);
    	// The counter restarts at 1 on each call, so the loop skips numbers already in written.
    	// For example, the third unnamed document tries 1.xml and 2.xml, then takes 3.xml.
    	int no = 1;
        String outputName = getOriginalName(source);
        File output;
        if (outputName != null) {
        	// Names that differ only in removed characters map to the same file.
        	outputName = fixFileName(outputName);
        	output = new File(getOutput(), outputName + ".xml");
        } else {
	        while (true) {
	            output = new File(getOutput(), no++ + ".xml");
	            if (written.add(output)) break;
	        }
        }
        getOutput().mkdirs();
        write(source, output);

        return result;
    }

    private static String getOriginalName (Document source) {
    	return (String) source.getUserData(InputTask.ORIGINAL_NAME_DATA_KEY);
    }
    
    private static String fixFileName (String fileName) {
    
    	// Removes spaces, slashes, dots, commas and parentheses; for example, "Vol. 1 (2)" becomes
    	// "Vol12".
    	return fileName.replaceAll("[ /\\.,\\(\\)]", "");
    }
}
