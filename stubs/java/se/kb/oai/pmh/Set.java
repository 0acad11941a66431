/*
 * Stand-in for the OAI-PMH client library's se.kb.oai.pmh.Set.
 */
package se.kb.oai.pmh;

public class Set {
    private final String spec;

    Set(String spec) {
        this.spec = spec;
    }

    public String getSpec() {
        return spec;
    }
}
