/*
 * Replaces each unstructured-kwd-group in the root's namespace with a run of kwd elements, one per
 * comma- or semicolon-separated keyword, editing the source in place and returning it. splitKwd
 * walks the group's children, and addAll builds a keyword that spans markup nodes. addAll's
 * AddReport tells splitKwd how many children it used and whether it took the head of a following
 * text node, which splitKwd then skips.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SplitKeywords extends Transformation {
  
  /**
   * \p{Z} matches Unicode separator characters. trimBeg trims a keyword start carried into markup,
   * and trimEnd trims a tail taken from text after markup.
   */
  private static final Pattern trimBeg = Pattern.compile("^\\p{Z}+");
  private static final Pattern trimEnd = Pattern.compile("\\p{Z}+$");
  private static final Pattern trim = Pattern.compile("^\\p{Z}+|\\p{Z}+$");

  @Override
  public List<Document> go(Document source) throws Exception {
    
    String ns = source.getDocumentElement().getNamespaceURI();
    
    List<Node> unstructuredKwdGroups = Utils.nodeListToList(source.getElementsByTagNameNS(ns, "unstructured-kwd-group"));
    for(Node unstructuredKwdGroup : unstructuredKwdGroups) {
      Node parent = unstructuredKwdGroup.getParentNode();
      for(Node kwd : splitKwd(unstructuredKwdGroup, ns)) {
        // Inserting each one before the group keeps keyword order; the group is removed
        // afterwards.
        parent.insertBefore(kwd, unstructuredKwdGroup);  
      }
      parent.removeChild(unstructuredKwdGroup);
    }
    
    List<Document> results = new ArrayList<Document>(1);
    results.add(source);
    
    return results;
  }
  
  private List<Node> splitKwd(Node unstructuredKwdGroup, String ns) {
    Document doc = unstructuredKwdGroup.getOwnerDocument();
    List<Node> kwds = new ArrayList<Node>();
    List<Node> children = Utils.nodeListToList(unstructuredKwdGroup.getChildNodes());
    Node current = null;
    // Text before a markup node that starts the keyword spanning it. E.g. children "alpha, beta ",
    // a formula, " gamma, delta." give the kwds alpha, beta+formula+ gamma, and delta.
    String priorLast = null;
    
    // False after addAll took the head of the next text node, so that node's first piece is
    // skipped once.
    boolean useFirst = true;
    int i = 0;
    while(i < children.size()) {
      current = children.get(i);
      if(current.getNodeName().equals("#text")) {
        // One trailing dot is dropped and semicolons become commas, so both separate keywords.
        String content = current.getTextContent().replaceFirst("\\.$", "").replaceAll("[,;]", ",");
        // text with formula markup is skipped
        if(content.contains("$") || content.contains("\\")) {
          ++i;
          continue;
        }
        String[] splitContent = content.split(","); 
        for(int j = 0; j < splitContent.length; ++j) {
          if(j == 0 && !useFirst) {
            useFirst = true;
          }
          else if (j == splitContent.length - 1 && i < children.size() - 1) {
            String prev = trimBeg.matcher(splitContent[j]).replaceAll("");
            if(!prev.equals("")) {
              priorLast = prev;
            }
          }
          else { 
            Element kwd = doc.createElementNS(ns, "kwd");
            kwd.setTextContent(trim.matcher(splitContent[j]).replaceAll(""));
            kwds.add(kwd);
          }
        }
        
        ++i;
      }
      else {
        Element kwd = doc.createElementNS(ns, "kwd");
        
        if(priorLast != null) {
          kwd.setTextContent(priorLast);
          priorLast = null;
        }
        
        AddReport report = addAll(kwd, current);
        // Skips past the markup node and every child that addAll fully consumed; a partly used
        // text node stays to be split.
        i += report.getCount();
        useFirst = !report.isAddedBeginning();
        
        kwds.add(kwd);
      }
    }
    
    return kwds;
  }

  /**
   * Appends current and its following siblings until a text node with a comma, from which only the
   * part before the first comma is taken. Formula elements are deep-copied and other elements are
   * flattened to text. count is the number of wholly used nodes, and addedBeginning is true only
   * when it stopped inside such a text node.
   */
  private AddReport addAll(Node destination, Node current) {
    if(current == null) {
      return new AddReport(0, false);
    }
    Document doc = destination.getOwnerDocument();
    
    if(current.getNodeName().equals("#text")) {
      String content = current.getTextContent().replaceFirst("\\.$", "").replaceAll("[,;]", ",");
      if(content.contains(",")) {
        destination.appendChild(doc.createTextNode(trimEnd.matcher(content.split(",", 2)[0]).replaceAll("")));
        return new AddReport(0, true);
      }
      else {
        destination.appendChild(doc.createTextNode(content));
        AddReport report = addAll(destination, current.getNextSibling());
        return new AddReport(1 + report.getCount(), report.isAddedBeginning());
      }
    }
    else {
      if(current.getNodeName().equals("inline-formula") || current.getNodeName().equals("disp-formula")) {
        destination.appendChild(current.cloneNode(true));
      }
      else {
        destination.appendChild(doc.createTextNode(current.getTextContent()));
      }
      AddReport report = addAll(destination, current.getNextSibling());
      return new AddReport(1 + report.getCount(), report.isAddedBeginning());
    }
  }
  
  private class AddReport {
    private final int count;
    private final boolean addedBeginning;
    
    public AddReport(int count, boolean addedBeginning) {
      this.count = count;
      this.addedBeginning = addedBeginning;
    }

    public int getCount() {
      return count;
    }

    public boolean isAddedBeginning() {
      return addedBeginning;
    }
  }

}
