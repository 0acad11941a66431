/*
 * Stand-in for the OAI-PMH client library's se.kb.oai.pmh.Header: a record's header.
 */
package se.kb.oai.pmh;

import org.w3c.dom.Element;

public class Header {
    private final Element header;

    Header(Element header) {
        this.header = header;
    }

    public String getIdentifier() {
        return header.getElementsByTagNameNS(OaiPmhServer.OAI_NAMESPACE, "identifier").item(0).getTextContent();
    }
}
