/*
 * Stand-in for the OAI-PMH client library's se.kb.xml.SimpleNamespaceContext, which no registry
 * serves in the form the program uses: a NamespaceContext over a prefix to URI map.
 */
package se.kb.xml;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

public class SimpleNamespaceContext implements NamespaceContext {
    private final Map<String, String> prefixToUri;

    public SimpleNamespaceContext(Map<String, String> prefixToUri) {
        this.prefixToUri = prefixToUri;
    }

    @Override
    public String getNamespaceURI(String prefix) {
        String uri = prefixToUri.get(prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
    }

    @Override
    public String getPrefix(String namespaceURI) {
        Iterator<String> prefixes = getPrefixes(namespaceURI);
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        for (Map.Entry<String, String> entry : prefixToUri.entrySet()) {
            if (entry.getValue().equals(namespaceURI)) {
                return Collections.singletonList(entry.getKey()).iterator();
            }
        }
        return Collections.emptyIterator();
    }
}
