package eu.quavaza.tex;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import uk.ac.ed.ph.snuggletex.SnuggleEngine;
import uk.ac.ed.ph.snuggletex.SnuggleInput;
import uk.ac.ed.ph.snuggletex.SnuggleSession;
import uk.ac.ed.ph.snuggletex.XMLStringOutputOptions;

/**
 * Converts TeX formulas to MathML with SnuggleTeX. Each conversion leaves its TeX input and its
 * MathML output in the working dir as N.tex and N.mml.
 */
public class TexToNlm {
    /**
     * DocumentConverter compares element namespaces with this URI to skip MathML subtrees and to
     * find an existing mml:math, so it must match the namespace of the converted output.
     */
    public static final String MML_NAMESPACE = "http://www.w3.org/1998/Math/MathML";

    /**
     * Engine and output options are shared by every call; each conversion opens its own session.
     */
    private final SnuggleEngine engine = new SnuggleEngine();
    private final XMLStringOutputOptions options = new XMLStringOutputOptions();
    /**
     * One parser is reused for every call, and count is a plain int, so an instance is not meant
     * for concurrent conversions.
     */
    private final DocumentBuilder db;
    /**
     * Read once, when the object is built; changing java.io.tmpdir later has no effect on this
     * instance.
     */
    private File workingDir = new File(System.getProperty("java.io.tmpdir"));
    /**
     * Numbers the files 1.tex/1.mml, 2.tex/2.mml and so on. The count is per instance, so two
     * instances writing to one dir overwrite each other's files.
     */
    private int count = 0;

    public TexToNlm() throws TexToNlmException {
        // The mml prefix gives output as <mml:math xmlns:mml="...">, the form the rest of the
        // program and its checks look for.
        options.setPrefixingMathML(true);
        options.setMathMLPrefix("mml");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Keeps the MathML namespace on the parsed elements; without it the mml:math lookup in
        // DocumentConverter finds nothing and AddMml would convert again.
        dbf.setNamespaceAware(true);
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new TexToNlmException("Cannot create XML parser", e);
        }
    }

    /**
     * The dir is not created here; if it is missing, Files.write fails and convert throws
     * TexToNlmException.
     */
    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * @param tex
     *            the bare formula, without math delimiters
     * @param display
     *            true for a display formula, false for an inline one
     * @param owner
     *            document that owns the returned element
     * @return the mml:math element, not yet inserted in owner
     */
    public Element convert(String tex, boolean display, Document owner) throws TexToNlmException {
        // Inline "x" becomes "$x$" and display "x" becomes "\[x\]"; display mode yields
        // display="block" on the math element.
        String input = display ? "\\[" + tex + "\\]" : "$" + tex + "$";
        // Pre-increment, so the first pair is 1.tex/1.mml; the number is used up even when the
        // conversion fails.
        File texFile = new File(workingDir, ++count + ".tex");
        File mmlFile = new File(workingDir, count + ".mml");
        try {
            // Written before parsing, so a rejected formula still leaves its .tex, but no .mml.
            Files.write(texFile.toPath(), input.getBytes(StandardCharsets.UTF_8));
            SnuggleSession session = engine.createSession();
            session.parseInput(new SnuggleInput(input));
            // SnuggleTeX reports parse errors in the session instead of throwing; any error
            // rejects the whole formula.
            if (!session.getErrors().isEmpty()) {
                throw new TexToNlmException("Cannot convert formula " + input + " : " + session.getErrors());
            }
            String mml = session.buildXMLString(options);
            Files.write(mmlFile.toPath(), mml.getBytes(StandardCharsets.UTF_8));
            // Parsed again and deep-imported so the element belongs to owner; the caller decides
            // where it goes.
            return (Element) owner.importNode(db.parse(new InputSource(new StringReader(mml))).getDocumentElement(), true);
        } catch (IOException | SAXException e) {
            throw new TexToNlmException("Cannot convert formula " + input, e);
        }
    }
}
