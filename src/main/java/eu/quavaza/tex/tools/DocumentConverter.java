package eu.quavaza.tex.tools;

import eu.quavaza.tex.TexToNlm;
import eu.quavaza.tex.TexToNlmException;
import eu.quavaza.transform.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Finds the TeX formulas of an NLM document and adds their MathML through {@link TexToNlm}.
 */
public class DocumentConverter {
    /**
     * The content must be non-empty and free of $, so "$$" alone is never a formula and "$$a$$"
     * yields "a" with a $ left on each side; there is no escape for a literal $.
     */
    private static final Pattern formula = Pattern.compile("\\$([^$]+)\\$");

    private final TexToNlm ttn;

    public DocumentConverter(TexToNlm ttn) {
        this.ttn = ttn;
    }

    /**
     * Every $...$ in the text below an element with one of the given local names, and not
     * already inside tex-math or MathML, becomes an inline-formula holding the TeX and its
     * MathML as alternatives; the text around it stays in place.
     */
    public void texToNlm(Document doc, List<String> elementNames) throws TexToNlmException {
        // New elements take the root's namespace; for a namespace-free document this is null and
        // they have no namespace.
        String ns = doc.getDocumentElement().getNamespaceURI();
        List<Text> texts = new ArrayList<Text>();
        // Collected before any change, so splitting a text node cannot disturb the sibling walk,
        // and the inserted nodes are never scanned.
        collectTexts(doc.getDocumentElement(), elementNames, false, texts);
        for (Text text : texts) {
            Matcher m = formula.matcher(text.getData());
            int end = 0;
            while (m.find()) {
                Node parent = text.getParentNode();
                // Leaves out the empty text node between two adjacent formulas.
                if (m.start() > end) {
                    parent.insertBefore(doc.createTextNode(text.getData().substring(end, m.start())), text);
                }
                Element texMath = doc.createElementNS(ns, "tex-math");
                texMath.setTextContent(m.group(1));
                Element alternatives = doc.createElementNS(ns, "alternatives");
                alternatives.appendChild(texMath);
                // Conversion may throw, which ends the whole call.
                alternatives.appendChild(ttn.convert(m.group(1), false, doc));
                Element inlineFormula = doc.createElementNS(ns, "inline-formula");
                inlineFormula.appendChild(alternatives);
                parent.insertBefore(inlineFormula, text);
                end = m.end();
            }
            // The original node keeps only the tail: "On $x^2$ growth" becomes "On ", an
            // inline-formula, then " growth". The tail is "" when the text ends with a formula.
            text.setData(text.getData().substring(end));
        }
    }

    /**
     * Once a listed element is met, inside stays true for its whole subtree. The root's own name
     * is never checked, since only children are compared.
     */
    private static void collectTexts(Node node, List<String> elementNames, boolean inside, List<Text> texts) {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only plain text nodes are taken; CDATA sections are not scanned.
            if (child.getNodeType() == Node.TEXT_NODE && inside) {
                texts.add((Text) child);
            } else if (child.getNodeType() == Node.ELEMENT_NODE && !localName(child).equals("tex-math")
                    && !TexToNlm.MML_NAMESPACE.equals(child.getNamespaceURI())) {
                // tex-math and MathML subtrees are not entered, so formulas that are already
                // marked up are left alone.
                collectTexts(child, elementNames, inside || elementNames.contains(localName(child)), texts);
            }
        }
    }

    /**
     * Each tex-math of an inline-formula or disp-formula without MathML gets a mml:math, the two
     * standing together in an alternatives element.
     */
    public void addMmlToNlm(Document doc) throws TexToNlmException {
        String ns = doc.getDocumentElement().getNamespaceURI();
        // A copy, since the live NodeList would change as alternatives are added.
        for (Node texMathNode : Utils.nodeListToList(doc.getElementsByTagNameNS("*", "tex-math"))) {
            Element texMath = (Element) texMathNode;
            Node parent = texMath.getParentNode();
            // A tex-math counts either directly in the formula or inside its alternatives.
            Node formula = localName(parent).equals("alternatives") ? parent.getParentNode() : parent;
            String formulaName = localName(formula);
            // Any mml:math below the formula means it is done, so a second run changes nothing;
            // tex-math elsewhere is ignored.
            if (!(formulaName.equals("inline-formula") || formulaName.equals("disp-formula"))
                    || ((Element) formula).getElementsByTagNameNS(TexToNlm.MML_NAMESPACE, "math").getLength() > 0) {
                continue;
            }
            Element math = ttn.convert(texMath.getTextContent(), formulaName.equals("disp-formula"), doc);
            // A bare tex-math is wrapped in a new alternatives element at its own position.
            if (parent == formula) {
                Element alternatives = doc.createElementNS(ns, "alternatives");
                formula.replaceChild(alternatives, texMath);
                alternatives.appendChild(texMath);
                parent = alternatives;
            }
            // The math goes right after the tex-math: tex-math, graphic becomes tex-math, math,
            // graphic. If the next sibling is null, the math is appended.
            parent.insertBefore(math, texMath.getNextSibling());
        }
    }

    /**
     * Nodes made without namespaces have no local name; the node name may then carry a prefix.
     */
    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }
}
