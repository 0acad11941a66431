/*
 * Immutable holder of four strings (type, use, link and text) that are set once by the constructor
 * and read back through getters; nothing here checks or combines them.
 */
package eu.quavaza.transform.model;

public class ExtLink {
    private final String type;
    private final String use;
    private final String link;
    private final String text;
    
    public ExtLink(String type, String use, String link, String text) {
        super();
        this.type = type;
        this.use = use;
        this.link = link;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getUse() {
        return use;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }
}
