/*
 * Base for tasks that save a document to a file, serialising it through a copy stylesheet run by
 * Saxon with XML output and indentation.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

import net.sf.saxon.TransformerFactoryImpl;

public abstract class Writer extends Transformation {
  
  private static final TransformerFactory factory = new TransformerFactoryImpl();
  
  /**
   * Loaded from xsl/copyNoSpaces.xsl relative to this class's package. Each instance compiles its
   * own Transformer from the shared factory.
   */
  protected final Transformer stylesheet = factory.newTransformer(new StreamSource(Writer.class.getResourceAsStream("xsl/copyNoSpaces.xsl")));
  
  public Writer() throws TransformerConfigurationException, Defaults.DefaultsException {
    // Runs after the field initialiser, so the stylesheet exists here. Properties set this way
    // override the stylesheet's own output settings.
    stylesheet.setOutputProperty(OutputKeys.METHOD, "xml");
    stylesheet.setOutputProperty(OutputKeys.INDENT, "yes");
  }

  /**
   * Serialises source to output, which is closed even when the transform fails.
   */
  protected void write(Document source, File output) throws TransformerException, IOException {
    // FileWriter encodes characters with the platform default charset.
    FileWriter writer = new FileWriter(output);
    try {
      stylesheet.transform(new DOMSource(source), new StreamResult(writer));
    } finally {
      writer.close();
    }
  }

}
