package eu.quavaza.tex;

/**
 * A TeX formula that could not be converted to MathML.
 */
public class TexToNlmException extends Exception {

    private static final long serialVersionUID = -4418025160513473395L;

    /**
     * Used when there is no underlying exception, as for SnuggleTeX parse errors.
     */
    public TexToNlmException(String message) {
        super(message);
    }

    /**
     * Wraps I/O and XML parse failures.
     */
    public TexToNlmException(String message, Throwable cause) {
        super(message, cause);
    }
}
