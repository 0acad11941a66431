/*
 * Saves each XML document under the configured output directory, on a path built from identifiers
 * or titles read by XPath, and returns the document unchanged as its only result. The constructor
 * fills the expression lists from its parameters. go picks one list by root name and namespace,
 * and findOutput turns the non-empty values into nested path levels. A set of paths already
 * written adds a numeric suffix when a path repeats. Other documents go to an unknown folder or,
 * with only-valid, are not written.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.Utils;
import eu.quavaza.transform.task.input.InputTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NlmWriter extends FileSystemWriter {
  
  /**
   * Substituted for {id-type} inside a predicate, so ancestor:: climbs from the matched id
   * element. The id kept is the one typed as the provider value plus -id, e.g. provider xyz
   * selects type xyz-id.
   */
  private static final String journalIdType = "concat(ancestor::a:front/a:article-meta/a:custom-meta-group/a:custom-meta[a:meta-name = 'provider']/a:meta-value, '-id')";
  private static final String journalIdXp = "//a:journal-id[@journal-id-type = {id-type}]/text()";
  private static final String journalTitleXp = "//a:journal-title-group/a:journal-title/text()";
  
  private static final String articlePubIdType = "concat(ancestor::a:article-meta/a:custom-meta-group/a:custom-meta[a:meta-name = 'provider']/a:meta-value, '-id')";
  private static final String articleVolumeIdXp = "//a:volume-id[@pub-id-type = {id-type}]/text()";
  private static final String articleIssueIdXp = "//a:issue-id[@pub-id-type = {id-type}]/text()";
  private static final String articleIdXp = "//a:article-id[@pub-id-type = {id-type}]/text()";
  
  private static final String bookIdType = "concat(ancestor::b:book-meta/a:custom-meta-group/a:custom-meta[a:meta-name = 'provider']/a:meta-value, '-id')";
  /**
   * Unprefixed because it is only used through makeInternalXPath.
   */
  private static final String articleBookIdType = "concat(ancestor::front/book-meta/custom-meta-group/custom-meta[meta-name = 'provider']/meta-value, '-id')";
  private static final String bookIdXp = "//b:book-meta/b:book-id[@pub-id-type = {id-type}]/text()";
  private static final String bookTitleXp = "//b:book-title-group/b:book-title/text()";
  
  private final boolean onlyValid;
  
  /**
   * List order is directory nesting order, e.g. with id/id: journal id, volume id, issue id,
   * article id. The int lists are prefix-free copies for documents without a namespace, and the
   * book lists get only a top-level entry.
   */
  private final List<XPathExpression> articleExprList = new ArrayList<XPathExpression>();
  
  private final List<XPathExpression> intArticleExprList = new ArrayList<XPathExpression>();
  
  private final List<XPathExpression> bookExprList = new ArrayList<XPathExpression>();
  
  private final List<XPathExpression> intBookExprList = new ArrayList<XPathExpression>();
  
  private final List<XPathExpression> intBookArticleExprList = new ArrayList<XPathExpression>();
  
  /**
   * Compiles every expression; the a: and b: prefixes must resolve through it.
   */
  private final XPath xp;
  
  /**
   * Paths chosen by this instance so far; files from earlier runs are not tracked.
   */
  private final Set<File> written = new HashSet<File>();
  
  public NlmWriter(String params) throws TransformerConfigurationException, XPathExpressionException, Defaults.DefaultsException {
    super(params);
    
    List<String> paramsList = getRemainingParams();
    // Removed first, so the positional levels below are read from the remaining parameters
    // wherever only-valid appeared.
    onlyValid = paramsList.remove("only-valid");
    
    xp = Utils.XPathProvider.newXPath();
    
    String topLevel = "id";
    // A missing first parameter keeps id; a value other than id or title adds no top-level
    // expression.
    try {
      topLevel = paramsList.get(0);
    } catch(IndexOutOfBoundsException e) {
      // do nothing.
    }
    if(topLevel.equals("id")) {
      
      articleExprList.add(makeXPath(journalIdXp, journalIdType));
      intArticleExprList.add(makeInternalXPath(journalIdXp, journalIdType));
      
      intBookArticleExprList.add(makeInternalXPath(bookIdXp, articleBookIdType));
      
      
      bookExprList.add(makeXPath(bookIdXp, bookIdType));
      intBookExprList.add(makeInternalXPath(bookIdXp, bookIdType));
    }
    else if(topLevel.equals("title")) {
      
      articleExprList.add(makeXPath(journalTitleXp));
      intArticleExprList.add(makeInternalXPath(journalTitleXp));
      
      intBookArticleExprList.add(makeInternalXPath(bookTitleXp));
      
      bookExprList.add(makeXPath(bookTitleXp));
      intBookExprList.add(makeInternalXPath(bookTitleXp));
    }
    
    String secondLevel = "id";
    try {
      secondLevel = paramsList.get(1);
    } catch(IndexOutOfBoundsException e) {
      // do nothing.
    }
    // Only id adds volume, issue and article ids; books never get these levels.
    if(secondLevel.equals("id")) {
      
      articleExprList.add(makeXPath(articleVolumeIdXp, articlePubIdType));
      articleExprList.add(makeXPath(articleIssueIdXp, articlePubIdType));
      articleExprList.add(makeXPath(articleIdXp, articlePubIdType));
      
      intArticleExprList.add(makeInternalXPath(articleVolumeIdXp, articlePubIdType));
      intArticleExprList.add(makeInternalXPath(articleIssueIdXp, articlePubIdType));
      intArticleExprList.add(makeInternalXPath(articleIdXp, articlePubIdType));
      
      intBookArticleExprList.add(makeInternalXPath(articleVolumeIdXp, articlePubIdType));
      intBookArticleExprList.add(makeInternalXPath(articleIssueIdXp, articlePubIdType));
      intBookArticleExprList.add(makeInternalXPath(articleIdXp, articlePubIdType));
    }
  }
  
  private XPathExpression makeInternalXPath(String base, String idType) throws XPathExpressionException {
    // The id type is substituted before prefixes are stripped, so the id-type expression loses its
    // prefixes too.
    return makeInternalXPath(base.replace("{id-type}", idType));
  }
  private XPathExpression makeInternalXPath(String base) throws XPathExpressionException {
    // E.g. //a:journal-title-group/a:journal-title/text() becomes
    // //journal-title-group/journal-title/text(), which matches elements in no namespace.
    return makeXPath(base.replace("a:", "").replace("b:", ""));
  }
  private XPathExpression makeXPath(String base, String idType) throws XPathExpressionException {
    return makeXPath(base.replace("{id-type}", idType));
  }
  private XPathExpression makeXPath(String base) throws XPathExpressionException {
    return xp.compile(base);
  }

  @Override
  public List<Document> go(Document source) throws TransformerException, IOException {
    
    List<Document> result = new ArrayList<Document>(1);
    result.add(source);
    
    String rootName = source.getDocumentElement().getLocalName();
    // getLocalName is null for nodes built without namespace support.
    if(rootName == null) rootName = source.getDocumentElement().getNodeName();
    String rootNs = source.getDocumentElement().getNamespaceURI();
    
    File outputDir;
    String outputFileName;
    
    // Starting at -1 means the first candidate has no suffix.
    int no = -1;
    
    if(rootName.equals("article") && Utils.quavazaArticleNamespace.equals(rootNs)) {
      final File outputFile = findOutput(source, getOutput(), articleExprList);
      // The last path level becomes the file name and the rest becomes the directory.
      outputDir = outputFile.getAbsoluteFile().getParentFile(); 
      outputFileName = outputFile.getName();
    }
    else if(rootName.equals("article") && rootNs == null) {
      File outputFile;
      // An unnamespaced article with book-meta under front is filed by book id or title.
      if(isBookArticle(source)) {
        outputFile = findOutput(source, getOutput(), intBookArticleExprList);
      }
      else {
        outputFile = findOutput(source, getOutput(), intArticleExprList);
      }
      
      outputDir = outputFile.getAbsoluteFile().getParentFile(); 
      outputFileName = outputFile.getName();
    }
    else if(rootName.equals("book") && Utils.quavazaBookNamespace.equals(rootNs)) {
      final File outputFile = findOutput(source, getOutput(), bookExprList);
      outputDir = outputFile.getAbsoluteFile().getParentFile(); 
      outputFileName = outputFile.getName();
    }
    else if(rootName.equals("book") && rootNs == null) {
      final File outputFile = findOutput(source, getOutput(), intBookExprList);
      outputDir = outputFile.getAbsoluteFile().getParentFile(); 
      outputFileName = outputFile.getName();
    }
    
    else {
      if(onlyValid) {
        return result;
      }
      else {
        outputDir = new File(getOutput(), "unknown");
        
        String originalName = getOriginalName(source);
        if(originalName != null) {
          outputFileName = fixFileName(originalName); 
        }
        else {
          outputFileName = "output";
        }
        
        // Starting at 0 makes the first candidate carry _1, e.g. unknown/output_1.xml.
        no = 0;
      }
    }
    
    File output;
    do {
      // Tries name.xml, name_1.xml, name_2.xml and so on until a path not yet in written is found.
      // Leading underscores of the whole name are stripped.
      output = new File(outputDir, ((outputFileName + ( ++no != 0 ? "_" + no : "" )) + ".xml").replaceFirst("^_+", ""));
    } while(!written.add(output));
    outputDir.mkdirs();
    
    write(source, output);
    
    return result;
  }
  
  private static String getOriginalName(Document source) {
    return (String)source.getUserData(InputTask.ORIGINAL_NAME_DATA_KEY);
  }
  
  /**
   * E.g. journal J 1, volume 12, issue 3 and article a.5 give base/J1/12/3/a5. Empty values add no
   * level, and an expression that throws is printed and skipped.
   */
  private static File findOutput(Document source, File baseOutput, List<XPathExpression> exprs) {
    File output = baseOutput;
    
    for(XPathExpression expr : exprs) {
      try {
        String id = (String)expr.evaluate(source, XPathConstants.STRING);
        if(id != null && !id.equals("")) {
          output = new File(output, fixFileName(id));
        }
      } catch(XPathExpressionException e) {
        e.printStackTrace();
      }
    }
    
    // output is reassigned only on a match, so reference equality means nothing matched; the
    // original name, or output, is then used directly under the base.
    if(output == baseOutput) {
      String outputFileName = "output";
      String originalName = getOriginalName(source);
      if(originalName != null) {
        outputFileName = fixFileName(originalName);
      }
      output = new File(output, outputFileName);
    }
    
    return output;
  }
  
  /**
   * Checks only the root's direct front children and their direct children, by qualified name.
   */
  private static boolean isBookArticle(Document source) {
    List<Node> frontLevel = Utils.nodeListToList(source.getDocumentElement().getChildNodes());
    for(Node frontLevelNode : frontLevel) {
      if(frontLevelNode.getNodeName().equals("front")) {
        List<Node> metaLevel = Utils.nodeListToList(frontLevelNode.getChildNodes());
        for(Node metaLevelNode : metaLevel) {
          if(metaLevelNode.getNodeName().equals("book-meta")) {
            return true;
          }
        }
      }
    }
    return false;
  }


  /**
   * Removes spaces, slashes, dots, commas and parentheses so each value is one path level, e.g.
   * Vol. 3 (2) becomes Vol32.
   */
  private static String fixFileName(String fileName) {
    return fileName.replaceAll("[ /\\.,\\(\\)]", "");
  }

}
