/*
 * Stand-in for the OAI-PMH client library's se.kb.oai.pmh.Record: one <record> of a response.
 */
package se.kb.oai.pmh;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Record {
    private final Document response;
    private final Element record;

    Record(Document response, Element record) {
        this.response = response;
        this.record = record;
    }

    public Header getHeader() {
        return new Header((Element) record.getElementsByTagNameNS(OaiPmhServer.OAI_NAMESPACE, "header").item(0));
    }

    /**
     * @return the element inside metadata, or null for a record without metadata
     */
    public Element getMetadata() {
        NodeList metadata = record.getElementsByTagNameNS(OaiPmhServer.OAI_NAMESPACE, "metadata");
        if (metadata.getLength() > 0) {
            for (Node n = metadata.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    return (Element) n;
                }
            }
        }
        return null;
    }

    /**
     * @return the whole response the record came in
     */
    public Document getResponse() {
        return response;
    }
}
