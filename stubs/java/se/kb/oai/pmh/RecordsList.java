/*
 * Stand-in for the OAI-PMH client library's se.kb.oai.pmh.RecordsList: one page of ListRecords.
 */
package se.kb.oai.pmh;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecordsList {
    private final List<Record> records = new ArrayList<Record>();
    private final ResumptionToken token;

    RecordsList(Document response) {
        NodeList list = response.getElementsByTagNameNS(OaiPmhServer.OAI_NAMESPACE, "record");
        for (int i = 0; i < list.getLength(); i++) {
            records.add(new Record(response, (Element) list.item(i)));
        }
        NodeList tokens = response.getElementsByTagNameNS(OaiPmhServer.OAI_NAMESPACE, "resumptionToken");
        String id = tokens.getLength() > 0 ? tokens.item(0).getTextContent().trim() : "";
        token = id.isEmpty() ? null : new ResumptionToken(id);
    }

    public List<Record> asList() {
        return records;
    }

    /**
     * @return the token of the next page, or null when the list is complete
     */
    public ResumptionToken getResumptionToken() {
        return token;
    }
}
