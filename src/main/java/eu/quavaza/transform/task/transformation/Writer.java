package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

/**
 * Base for writers; each instance compiles its own copy-stylesheet transformer, which serialises
 * the output as indented XML.
 */
public abstract class Writer extends Transformation {
  
  /**
   * Saxon is created directly instead of through TransformerFactory.newInstance, so the classpath
   * cannot choose another processor.
   */
  private static final TransformerFactory factory = new TransformerFactoryImpl();
  
  protected final Transformer stylesheet = factory.newTransformer(new StreamSource(Writer.class.getResourceAsStream("xsl/copyNoSpaces.xsl")));
  
  public Writer() throws TransformerConfigurationException, Defaults.DefaultsException {
    stylesheet.setOutputProperty(OutputKeys.METHOD, "xml");
    stylesheet.setOutputProperty(OutputKeys.INDENT, "yes");
  }

}
