package eu.quavaza.transform.model;

/**
 * Checked failure of a transformation step, made from the exception that caused it.
 */
public class TransformationException extends Exception {

    private static final long serialVersionUID = 3391544723958047128L;

    /**
     * Only a cause is kept; the message is taken from the cause's toString.
     */
    public TransformationException(Throwable cause) {
        super(cause);
    }
}
