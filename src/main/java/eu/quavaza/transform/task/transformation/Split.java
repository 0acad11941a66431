/*
 * Breaks a document whose root is nlmmeta into one new document per child element, and passes any
 * other document through as its only result. Article parts get their provider-scoped article id
 * made unique across every document this instance has seen, using a set of ids kept between calls.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Split extends Transformation {
  
  private static final XPathExpression articleId;
  
  private static final XPathExpression providerName;
  
  private static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  
  private final DocumentBuilder db;
  
  /**
   * Ids already handed out by this instance. It is never cleared, so duplicates are caught across
   * input documents too.
   */
  private final Set<String> processed = new HashSet<String>();
  
  static {
    dbf.setNamespaceAware(true);
    
    XPath xp = Utils.XPathProvider.newXPath();
    try {
      // The names are unprefixed, so both expressions match only elements in no namespace.
      articleId = xp.compile("//article-id[@pub-id-type = concat(ancestor::article-meta/custom-meta-group/custom-meta[meta-name = 'provider']/meta-value, '-id')]/text()");
      providerName = xp.compile("//custom-meta-group/custom-meta[meta-name = 'provider']/meta-value/text()");
    } catch (XPathExpressionException e) {
      throw new RuntimeException(e);
    }
  }
  
  public Split() throws ParserConfigurationException {
    db = dbf.newDocumentBuilder();
  }
  
  @Override
  public List<Document> go(Document source) {
    
    List<Document> results = new ArrayList<Document>();
    
    Node root = source.getDocumentElement();
    if(root.getLocalName().equals("nlmmeta")) {
      List<Node> items = Utils.nodeListToList(root.getChildNodes());
      for(Node item : items) {
        if(item.getNodeType() == Node.ELEMENT_NODE) {
          Document partDoc = db.newDocument();
          // importNode copies the child deeply into the new document, leaving the source tree
          // unchanged.
          partDoc.appendChild(partDoc.importNode(item, true));
          
          
          if(item.getLocalName().equals("article")) {
            try {
              String id = (String)articleId.evaluate(partDoc, XPathConstants.STRING);
              String provider = (String)providerName.evaluate(partDoc, XPathConstants.STRING);
              
              // workaround for duplicated article ids
              String uniqueId;
              // The first try keeps the id and repeats become id_1, id_2, e.g. the third article
              // with id a7 gets a7_2.
              int no = -1;
              do {
                uniqueId = id + ( ++no != 0 ? "_" + no : "" );
              } while(!processed.add(uniqueId));
              
              // Only when renamed, every article-id whose type equals provider plus -id gets the
              // new value, so the part matches what processed records.
              if(!id.equals(uniqueId)) {
                List<Node> articleIds = Utils.nodeListToList(partDoc.getElementsByTagName("article-id"));
                for(Node aId : articleIds) {
                  if(((Element) aId).getAttribute("pub-id-type").equals(provider + "-id")) {
                    aId.setTextContent(uniqueId);
                  }
                }
              }
            } catch (XPathExpressionException e) {
              e.printStackTrace();
            }
            
          }
          
          
          results.add(partDoc);
        }
      }
    }
    else {
      results.add(source);
    }
    
    return results;
  }

}
