/*
 * An XSLT transformation whose stylesheet is the generateIds.xsl resource, resolved relative to
 * this class's package; all processing is inherited.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

public class GenerateIds extends Xslt {

	public GenerateIds() throws TransformerConfigurationException,
			Defaults.DefaultsException, ParserConfigurationException {
		super(new StreamSource(GenerateIds.class.getResourceAsStream("xsl/generateIds.xsl")));
	}

}
