/*
 * Runs the bundled addSelfUri stylesheet once per self URI, passing its type, link and text as
 * stylesheet parameters; the parent class repeats this over the queued links and documents.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.model.SelfUri;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import org.xml.sax.SAXException;

public abstract class AddSelfUris extends AddLinks<SelfUri> {

	public AddSelfUris() throws TransformerConfigurationException,
			Defaults.DefaultsException, ParserConfigurationException, SAXException,
			IOException {
		super("xsl/addSelfUri.xsl");
	}

	@Override
	protected void setLinkValues(SelfUri l) {
		// No "use" parameter is set here, and the parent's clearing means none is left over from
		// earlier passes.
		stylesheet.setParameter("type", l.getType());
		stylesheet.setParameter("link", l.getLink());
		stylesheet.setParameter("text", l.getText());
	}

}
