/*
 * Stand-in for the OAI-PMH client library (se.kb.oai), which no registry serves in the form the
 * program uses: a failed OAI-PMH request, or an OAI-PMH error response.
 */
package se.kb.oai;

public class OAIException extends Exception {

    private static final long serialVersionUID = 5316728093364529218L;

    public OAIException(String message) {
        super(message);
    }

    public OAIException(String message, Throwable cause) {
        super(message, cause);
    }
}
