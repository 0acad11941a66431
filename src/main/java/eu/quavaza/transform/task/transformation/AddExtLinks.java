/*
 * Runs the bundled addExtLink stylesheet once per external link, passing that link's type, use,
 * target and text as stylesheet parameters; the parent class repeats this over the queued links
 * and documents.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.model.ExtLink;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

public abstract class AddExtLinks extends AddLinks<ExtLink> {

	public AddExtLinks() throws TransformerConfigurationException,
			Defaults.DefaultsException, ParserConfigurationException {
		super("xsl/addExtLink.xsl");
	}

	/**
	 * The parent calls this after clearing all parameters, so these four values apply only to the
	 * current link's pass.
	 */
	@Override
	protected void setLinkValues(ExtLink link) {
		stylesheet.setParameter("type", link.getType());
		stylesheet.setParameter("use", link.getUse());
		stylesheet.setParameter("link", link.getLink());
		stylesheet.setParameter("text", link.getText());
		
	}

}
