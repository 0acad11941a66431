/*
 * An XSLT transformation whose stylesheet is the cleanPlaceholders.xsl resource, resolved relative
 * to this class's package; all processing comes from the parent class.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

public class CleanPlaceholders extends Xslt {

	public CleanPlaceholders() throws TransformerConfigurationException,
			Defaults.DefaultsException, ParserConfigurationException {
		super(new StreamSource(CleanPlaceholders.class.getResourceAsStream("xsl/cleanPlaceholders.xsl")));
	}

}
