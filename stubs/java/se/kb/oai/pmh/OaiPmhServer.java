/*
 * Stand-in for the OAI-PMH client library (se.kb.oai.pmh), which no registry serves in the form
 * the program uses. Each call is an HTTP GET of baseUrl?verb=..., parsed namespace-aware with the
 * JDK; an OAI-PMH error response throws OAIException with the error's text.
 */
package se.kb.oai.pmh;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.kb.oai.OAIException;

public class OaiPmhServer {
    static final String OAI_NAMESPACE = "http://www.openarchives.org/OAI/2.0/";

    private static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    static {
        dbf.setNamespaceAware(true);
    }

    private final String baseUrl;

    public OaiPmhServer(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public SetsList listSets() throws OAIException {
        return new SetsList(request("ListSets"));
    }

    /**
     * A null argument is left out of the request.
     */
    public RecordsList listRecords(String metadataPrefix, String from, String until, String set) throws OAIException {
        return new RecordsList(request("ListRecords", "metadataPrefix", metadataPrefix, "from", from, "until", until, "set", set));
    }

    public RecordsList listRecords(ResumptionToken token) throws OAIException {
        return new RecordsList(request("ListRecords", "resumptionToken", token.getId()));
    }

    public Record getRecord(String identifier, String metadataPrefix) throws OAIException {
        Document response = request("GetRecord", "identifier", identifier, "metadataPrefix", metadataPrefix);
        return new Record(response, (Element) response.getElementsByTagNameNS(OAI_NAMESPACE, "record").item(0));
    }

    /**
     * @param arguments
     *            name and value pairs
     */
    private Document request(String verb, String... arguments) throws OAIException {
        StringBuilder url = new StringBuilder(baseUrl).append("?verb=").append(verb);
        for (int i = 0; i < arguments.length; i += 2) {
            if (arguments[i + 1] != null) {
                url.append('&').append(arguments[i]).append('=')
                        .append(URLEncoder.encode(arguments[i + 1], StandardCharsets.UTF_8));
            }
        }
        Document response;
        try (InputStream in = new URL(url.toString()).openStream()) {
            response = dbf.newDocumentBuilder().parse(in);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new OAIException("OAI-PMH request failed : " + url, e);
        }
        NodeList errors = response.getElementsByTagNameNS(OAI_NAMESPACE, "error");
        if (errors.getLength() > 0) {
            throw new OAIException(errors.item(0).getTextContent());
        }
        return response;
    }
}
