/*
 * Stand-in for the OAI-PMH client library's se.kb.oai.pmh.ResumptionToken.
 */
package se.kb.oai.pmh;

public class ResumptionToken {
    private final String id;

    ResumptionToken(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
