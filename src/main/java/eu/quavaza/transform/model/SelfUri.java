package eu.quavaza.transform.model;

/**
 * Immutable holder for one self-uri; every field is fixed at construction and may be null, since
 * the constructor does no checks.
 */
public class SelfUri {
    /**
     * AddSelfUris writes type as content-type, link as xlink:href and text as the element content.
     */
    private final String type;
    private final String link;
    private final String text;

    public SelfUri(String type, String link, String text) {
        super();
        this.type = type;
        this.link = link;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }
}
