/*
 * Adds a PDF link to an article by finding its id, fetching the matching METS record from an
 * OAI-PMH repository and reading the PDF URL from it. go builds an ext-link element from that URL
 * and places it inside article-meta, before the first child that must follow it. XPath and OAI
 * errors are printed, not rethrown. The document is returned in a one-element list whether or not
 * a link was added.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.kb.oai.OAIException;
import se.kb.oai.pmh.OaiPmhServer;

public class AddDspacePdfLink extends Transformation {

	/**
	 * Names of article-meta children that must come after ext-link; the new link is inserted
	 * before the first of these.
	 */
	private final static Set<String> afterExtLink = new HashSet<String>();
	static {
		afterExtLink.add("history");
		afterExtLink.add("permissions");
		afterExtLink.add("self-uri");
		afterExtLink.add("related-article");
		afterExtLink.add("abstract");
		afterExtLink.add("trans-abstract");
		afterExtLink.add("kwd-group");
		afterExtLink.add("funding-group");
		afterExtLink.add("conference");
		afterExtLink.add("counts");
		afterExtLink.add("custom-meta-group");
	}

	private static final XPathExpression articleId;

	private static final XPathExpression pdfUrlXpath;

	static {
		try {
			XPath xp = Utils.XPathProvider.newXPath();
			// Selects the article-id whose pub-id-type is the provider meta-value plus "-id"; a
			// provider "abc" selects pub-id-type "abc-id".
			articleId = xp.compile(
					"//a:article-id[@pub-id-type = concat(ancestor::a:article-meta/a:custom-meta-group/a:custom-meta[a:meta-name = 'provider']/a:meta-value, '-id')]/text()");
			// Reads the href of the URL-located PDF file in the ORIGINAL file group.
			pdfUrlXpath = xp.compile("//mets:fileSec/mets:fileGrp[@USE = 'ORIGINAL']/mets:file[@MIMETYPE = 'application/pdf']/mets:FLocat[@LOCTYPE = 'URL']/@xlink:href");
		} catch (XPathExpressionException e) {
			// Turns a compile failure into an unchecked error, so class initialisation fails.
			throw new RuntimeException(e);
		}
	}

	private final OaiPmhServer server;
	private final String idFormat;

	/**
	 * The first parameter is the OAI-PMH base URL; an optional second is an id template.
	 */
	public AddDspacePdfLink(String params) throws XPathExpressionException, ParserConfigurationException {
		List<String> paramsList = Arrays.asList(params.split(paramSeparator));
		String url = paramsList.get(0);
		server = new OaiPmhServer(url);
		String idf = null;
		// Without a second parameter idFormat stays null and ids are used unchanged.
		try {
			idf = paramsList.get(1);
		} catch (IndexOutOfBoundsException e) {
			// ignore
		}
		idFormat = idf;
	}

	@Override
	public List<Document> go(Document source) {
		String ns = source.getDocumentElement().getNamespaceURI();
		try {
			String id = articleId.evaluate(source);
			if (idFormat != null) {
				// A template "repo:{id}" with id 42 gives "repo:42".
				id = idFormat.replace("{id}", id);
			}

			// String evaluation yields "" when nothing matches, which the check below relies on.
			String pdfUrl = pdfUrlXpath.evaluate(server.getRecord(id, "mets").getResponse());
			if (!pdfUrl.equals("")) {
				Element extLink = source.createElementNS(ns, "ext-link");
				extLink.setTextContent("MetaFull (PDF)");
				Attr elt = source.createAttribute("ext-link-type");
				elt.setValue("quavaza-fulltext:application/pdf");
				extLink.setAttributeNode(elt);
				Attr su = source.createAttribute("specific-use");
				su.setValue("index,enhance,serve");
				extLink.setAttributeNode(su);
				Attr href = source.createAttributeNS("http://www.w3.org/1999/xlink", "xlink:href");
				href.setValue(pdfUrl);
				extLink.setAttributeNode(href);
				Node am = source.getElementsByTagName("article-meta").item(0);
				// find the first child that has to come after ext-link
				Node child = am.getFirstChild();
				while (child != null && !afterExtLink.contains(child.getNodeName())) {
					child = child.getNextSibling();
				}
				// When no listed child exists, the link goes at the end.
				if (child == null) {
					am.appendChild(extLink);
				} else {
					am.insertBefore(extLink, child);
				}
			} else {
				System.out.println("No pdf link : " + id);
			}
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (OAIException e) {
			e.printStackTrace();
		}
		List<Document> results = new ArrayList<Document>(1);
		results.add(source);
		return results;
	}

}
