/*
 * Applies one XSLT stylesheet repeatedly, once for each queued link, and feeds every output
 * document of one pass into the next. Before each pass the stylesheet parameters are cleared, the
 * shared stylesheet parameters are set again, and the subclass sets the current link's values.
 * Static helpers read a provider name from custom metadata and use it to build lookups for article
 * or book ids.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.Utils;
import eu.quavaza.transform.model.TransformationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public abstract class AddLinks<T> extends Xslt {
	protected static final XPath xp = Utils.XPathProvider.newXPath();
	private static String providerXpString = "//a:custom-meta-group/a:custom-meta[a:meta-name = 'provider']/a:meta-value/text()";
	private static String articleIdXpString = "//a:article-id[@pub-id-type = '{provider}-id']/text()";	
	private static String bookIdXpString = "//b:book-meta/b:book-id[@pub-id-type = '{provider}-id']/text()";	
	
	public AddLinks(String xsl) throws TransformerConfigurationException,
			Defaults.DefaultsException, ParserConfigurationException {
		super(new StreamSource(AddLinks.class.getResourceAsStream(xsl)));
	}

	/**
	 * Each call polls one link, so the caller's queue is empty afterwards. When the queue is
	 * already empty, docs is returned as given. For example, with two links and one document, pass
	 * one transforms the document and pass two transforms that output.
	 */
	protected final List<Document> apply(Queue<T> links, List<Document> docs) throws TransformationException {
    	T l = links.poll();
    	if (l == null) {
    		return docs;
    	}
		// Clearing first stops the previous link's values from carrying into this pass.
		stylesheet.clearParameters();
		try {
			setStylesheetParams();
		} catch (Defaults.DefaultsException e) {
			throw new TransformationException(e);
		}
    	setLinkValues(l);
    	List<Document> results = new ArrayList<Document>();
    	for (Document d : docs) {
    		results.addAll(super.go(d));
    	}
    	return apply(links, results);
	}
	
	protected abstract void setLinkValues(T l);

	/**
	 * Compiled on first use and then reused by every later call, since it is static.
	 */
	private static XPathExpression providerXp;
	public static String getProvider(Document d) throws XPathExpressionException  {
		if (providerXp == null) {
			providerXp = xp.compile(providerXpString);
		}
		return providerXp.evaluate(d);
	}

	public static String getArticleId(Document d) throws XPathExpressionException {
		// The provider value is spliced into the expression text, so a new expression is compiled
		// on each call. For example, provider "x" selects ids whose pub-id-type is 'x-id'.
		return xp.compile(articleIdXpString.replace("{provider}", getProvider(d))).evaluate(d);		
	}
	public static String getBookId(Document d) throws XPathExpressionException {
		return xp.compile(bookIdXpString.replace("{provider}", getProvider(d))).evaluate(d);		
	}
	
	
}
