/*
 * Runs one compiled XSLT stylesheet over each input document and returns the output as a new DOM
 * document. The stylesheet comes from a file path or, with the resource: prefix, from the
 * classpath. All instances share one Saxon factory whose resolver serves two helper files from the
 * classpath, and every instance starts with the global parameters from Defaults.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.model.TransformationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.TransformerFactoryImpl;

import org.w3c.dom.Document;

public class Xslt extends Transformation {
  
  private static final String resourceMarker = "resource:";
  
  private static final TransformerFactory factory;
  
  private static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

  protected final Transformer stylesheet;
  
  private final DocumentBuilder db;
  
  static {
    dbf.setNamespaceAware(true);
    factory = new TransformerFactoryImpl();
    factory.setURIResolver(new ResourceUriResolver());
  }
  
  public Xslt(String stylesheetPath) throws TransformerConfigurationException, Defaults.DefaultsException, ParserConfigurationException {
    // A delegating constructor call must come first, so a static helper turns the path into a
    // Source.
    this(sourceFromParam(stylesheetPath));
  }

  private static Source sourceFromParam(String param) {
    if(param.startsWith(resourceMarker)) {
      // resource:name loads xsl/name relative to this class's package, e.g. resource:a.xsl reads
      // xsl/a.xsl; any other value is used as a system id.
      return   new StreamSource(Xslt.class.getResourceAsStream("xsl/" + param.substring(resourceMarker.length())));
    }
    else {
      return new StreamSource(param);
    }
  }
  
  public Xslt(Source s) throws TransformerConfigurationException, Defaults.DefaultsException, ParserConfigurationException {
    db = dbf.newDocumentBuilder();
    
    stylesheet = factory.newTransformer(s);
    
    // Global parameters are set after compiling, and setStylesheetParam can add or replace them
    // later.
    setStylesheetParams();
  }
  
  public void setStylesheetParam(String name, Object value) { 
    stylesheet.setParameter(name, value);
  }
  
  protected void setStylesheetParams() throws Defaults.DefaultsException {
    for(Map.Entry<String, String> param : Defaults.getXsltParams().entrySet()) {
      stylesheet.setParameter(param.getKey(), param.getValue());
    }
  }
  
  @Override
  public List<Document> go(Document source) throws TransformationException {
    Document result;
    
    try {
      // A fresh document holds each call's output, so results of earlier calls are not touched.
      result = db.newDocument();
      stylesheet.transform(new DOMSource(source), new DOMResult(result));
    } catch (TransformerException e) {
      throw new TransformationException(e);
    }
    
    List<Document> results = new ArrayList<Document>(1);
    results.add(result);
    
    return results;
  }
  
  private static class ResourceUriResolver implements URIResolver {
    
    @Override
    public Source resolve(String href, String base) throws TransformerException {
      // Matches href exactly, and both files load relative to this class's package, the stylesheet
      // from its xsl folder. Returning null leaves any other href to the processor's default
      // resolution.
      if(href.equals("quavaza-lang.xml")) {
        return new StreamSource(getClass().getResourceAsStream("quavaza-lang.xml"));
      }
      else if(href.equals("quavaza-utils.xsl")) {
        return new StreamSource(getClass().getResourceAsStream("xsl/quavaza-utils.xsl"));
      }
      return null;
    }
    
  }

}
