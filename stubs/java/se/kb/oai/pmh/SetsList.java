/*
 * Stand-in for the OAI-PMH client library's se.kb.oai.pmh.SetsList: the sets of ListSets.
 */
package se.kb.oai.pmh;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SetsList {
    private final List<Set> sets = new ArrayList<Set>();

    SetsList(Document response) {
        NodeList specs = response.getElementsByTagNameNS(OaiPmhServer.OAI_NAMESPACE, "setSpec");
        for (int i = 0; i < specs.getLength(); i++) {
            sets.add(new Set(specs.item(i).getTextContent().trim()));
        }
    }

    public List<Set> asList() {
        return sets;
    }
}
