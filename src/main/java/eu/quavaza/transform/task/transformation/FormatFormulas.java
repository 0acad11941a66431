/*
 * Converts TeX in a document's keyword group, title group, abstract and translated abstract
 * elements to NLM in place, using a converter that works in a temporary directory owned by this
 * instance. The same document is returned as the only result. The directory is deleted on close
 * unless the keepTemp system property is "true".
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

public class FormatFormulas extends Transformation {
	/**
	 * Names of the elements given to the converter; filled once in the static block and shared by
	 * all instances.
	 */
	private static final List<String> elementNames = new ArrayList<String>();

	static {
		elementNames.add("kwd-group");
		elementNames.add("title-group");
		elementNames.add("abstract");
		elementNames.add("trans-abstract");
	}

	/**
	 * This is the same property AddMml reads, so one setting keeps the temporary files of both.
	 */
	private static final boolean keepTemp = Boolean.parseBoolean(
			System.getProperty("quavaza.tex2nlm.keepTemp"));

	private final File tempDir = Utils.getNewTempDir("quavaza-format");
	private final DocumentConverter converter;

	public FormatFormulas() throws ParserConfigurationException,
			TexToNlmException {
		TexToNlm ttn = new TexToNlm();
		ttn.setWorkingDir(tempDir);

		converter = new DocumentConverter(ttn);
	}

	@Override
	public List<Document> go(Document source) throws TexToNlmException {
		converter.texToNlm(source, elementNames);

		List<Document> results = new ArrayList<Document>(1);
		results.add(source);

		return results;
	}

	@Override
	public void close() {
		super.close();
		// The parent's close runs before the temporary directory is removed.
		if (!keepTemp) {
			Utils.recursiveDelete(tempDir);
		}
	}

}
