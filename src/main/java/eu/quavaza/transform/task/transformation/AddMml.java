/*
 * Adds MathML to a document in place, using a TeX converter that works inside its own temporary
 * directory, and returns that same document as the only result. Each instance creates its own
 * directory and removes it on close, unless the keepTemp system property is "true".
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.tex.TexToNlm;
import eu.quavaza.tex.TexToNlmException;
import eu.quavaza.tex.tools.DocumentConverter;
import eu.quavaza.transform.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class AddMml extends Transformation {
    /**
     * Read once when the class loads; an unset property or any value other than "true" (in any
     * case) gives false.
     */
    private static final boolean keepTemp = Boolean.parseBoolean(System.getProperty("quavaza.tex2nlm.keepTemp"));
    
    private final File tempDir = Utils.getNewTempDir("quavaza-addmml");	
    private final DocumentConverter converter;


	public AddMml() throws ParserConfigurationException, TexToNlmException {
		TexToNlm ttn = new TexToNlm();
		ttn.setWorkingDir(tempDir);

		converter = new DocumentConverter(ttn);
	}


	public List<Document> go(Document source) throws TexToNlmException {
		// This changes source itself, so no new document is built.
		converter.addMmlToNlm(source);
		
		List<Document> results = new ArrayList<Document>(1);
		results.add(source);
        return results;
	}
	
    public void close() {
        super.close();
        if (!keepTemp ) {
        	Utils.recursiveDelete(tempDir);
        }
    }
	
}
