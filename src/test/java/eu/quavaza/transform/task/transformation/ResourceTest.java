/*
 * Runs the transformations backed by bundled stylesheets on small documents and compares their
 * serialized output. Link insertion is tested through subclasses of AddExtLinks and AddSelfUris
 * that supply fixed links. The {NoTexImprovements} chain is run over the sample inputs.
 */
package eu.quavaza.transform.task.transformation;

import static eu.quavaza.transform.TestSupport.*;
import static org.junit.Assert.*;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.Engine;
import eu.quavaza.transform.model.ExtLink;
import eu.quavaza.transform.model.SelfUri;
import eu.quavaza.transform.model.TransformationException;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The transformations that run the bundled stylesheets, and the default improvement chains.
 */
public class ResourceTest {
    /**
     * A minimal article-meta skeleton, so the tests can see where the links are expected: after
     * title-group and before abstract.
     */
    private static final String meta = "<article-meta><title-group/><abstract/><custom-meta-group/></article-meta>";

    private static String transform(String line, String xml) throws Exception {
        // Parses xml, applies the line and serializes the first result without its XML
        // declaration.
        return text(apply(line, parse(xml)).get(0));
    }

    @Test
    public void generateIdsGivesUniqueIdsToElementsWithout() throws Exception {
        String out = transform("GenerateIds", "<article><sec id=\"s1\"><fig/><fig/><p/></sec></article>");
        // The regex captures the first fig id, and the (?!\1) lookahead requires the second id to
        // differ. The sec keeps its own s1, and the p is expected to get no id.
        assertTrue(out.matches("<article><sec id=\"s1\"><fig id=\"(fig-\\w+)\"/><fig id=\"(?!\\1)fig-\\w+\"/><p/></sec></article>"));
    }

    @Test
    public void modifyTexStripsMathDelimiters() throws Exception {
        // Each delimiter form is stripped together with the spaces around it: " $x^2$ ", $$a+b$$,
        // \(c\) and \[ \frac{d}{2} \]. The $y$ outside tex-math is left untouched.
        assertEquals("<p><tex-math>x^2</tex-math><tex-math>a+b</tex-math><tex-math>c</tex-math><tex-math>\\frac{d}{2}</tex-math>$y$</p>",
                transform("ModifyTex", "<p><tex-math> $x^2$ </tex-math><tex-math>$$a+b$$</tex-math><tex-math>\\(c\\)</tex-math>"
                        + "<tex-math>\\[ \\frac{d}{2} \\]</tex-math>$y$</p>"));
    }

    @Test
    public void cleanPlaceholdersDropsEmptyElements() throws Exception {
        String mml = "<m:math xmlns:m=\"http://www.w3.org/1998/Math/MathML\"><m:mrow/></m:math>";
        // The whitespace-only p holding an empty b is dropped, and so is the empty caption. The
        // graphic with its href stays, and the MathML with its empty mrow is expected to stay as
        // it is.
        assertEquals("<article><p>text</p><fig><graphic href=\"g\"/></fig>" + mml + "</article>",
                transform("CleanPlaceholders", "<article><p>text</p><p> <b/> </p><fig><caption/><graphic href=\"g\"/></fig>" + mml + "</article>"));
        // A root element is expected to stay even when it is empty.
        assertEquals("<empty/>", transform("CleanPlaceholders", "<empty/>"));
    }

    @Test
    public void xsltFromPathAndResourceWithDefaultParams() throws Exception {
        // xslt.param.lang=fr is expected to reach the stylesheet as $lang. restoreDefaults in
        // finally undoes the override even when an assertion fails.
        useDefaults("defaults.conf", "xslt.param.lang=fr\n");
        try {
            // The stylesheet lives in a temporary folder, yet it includes quavaza-utils.xsl and
            // reads quavaza-lang.xml. The test expects both to be found, and the lang code fr to
            // give the name French, which insert-child places before b.
            File xsl = write(tempDir(), "lang.xsl", "<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                    + "<xsl:include href=\"quavaza-utils.xsl\"/><xsl:param name=\"lang\"/>"
                    + "<xsl:template match=\"p\"><xsl:call-template name=\"insert-child\"><xsl:with-param name=\"before\" select=\"'b'\"/>"
                    + "<xsl:with-param name=\"new\"><n><xsl:value-of select=\"document('quavaza-lang.xml')//*[@code2 = $lang]/@name\"/></n>"
                    + "</xsl:with-param></xsl:call-template></xsl:template></xsl:stylesheet>");
            assertEquals("<p><a/><n>French</n><b/></p>", transform("Xslt::" + xsl, "<p><a/><b/></p>"));
            // The resource: prefix loads a bundled stylesheet, and copyNoSpaces is expected to
            // drop the whitespace-only text around a.
            assertEquals("<p><a/></p>", transform("Xslt::resource:copyNoSpaces.xsl", "<p> <a/> </p>"));
        } finally {
            restoreDefaults();
        }
    }

    /** A caller's subclass, as the program expects one: it supplies the links and calls apply. */
    private static class TwoExtLinks extends AddExtLinks {
        /**
         * Only passes on the checked exceptions that the superclass constructor declares.
         */
        TwoExtLinks() throws TransformerConfigurationException, Defaults.DefaultsException, ParserConfigurationException {
        }

        @Override
        public List<Document> go(Document source) throws TransformationException {
            // Supplies two fixed ext-links and hands them to the inherited apply along with the
            // single source document.
            return apply(new LinkedList<ExtLink>(Arrays.asList(new ExtLink("pdf", "serve", "http://x/1.pdf", "PDF"),
                    new ExtLink("html", "index", "http://x/1", "Page"))), Arrays.asList(source));
        }
    }

    private static class TwoSelfUris extends AddSelfUris {
        TwoSelfUris() throws Exception {
        }

        @Override
        public List<Document> go(Document source) throws TransformationException {
            // Supplies two fixed self-uris and hands them to the inherited apply along with the
            // single source document.
            return apply(new LinkedList<SelfUri>(Arrays.asList(new SelfUri("pdf", "http://x/1.pdf", "PDF"),
                    new SelfUri("html", "http://x/1", "Page"))), Arrays.asList(source));
        }
    }

    @Test
    public void addLinksSubclassesInsertEachLink() throws Exception {
        String xlink = " xmlns:xlink=\"http://www.w3.org/1999/xlink\"";
        // Both ext-links are expected in the given order between title-group and abstract, each
        // declaring the xlink namespace itself.
        assertEquals("<article xmlns=\"http://jats.nlm.nih.gov\"><article-meta><title-group/>"
                + "<ext-link" + xlink + " ext-link-type=\"pdf\" specific-use=\"serve\" xlink:href=\"http://x/1.pdf\">PDF</ext-link>"
                + "<ext-link" + xlink + " ext-link-type=\"html\" specific-use=\"index\" xlink:href=\"http://x/1\">Page</ext-link>"
                + "<abstract/><custom-meta-group/></article-meta></article>",
                text(new TwoExtLinks().go(parse("<article xmlns=\"http://jats.nlm.nih.gov\">" + meta + "</article>")).get(0)));
        // For a book the self-uris are expected after book-title, at the end of book-meta.
        assertEquals("<book><book-meta><book-title/>"
                + "<self-uri" + xlink + " content-type=\"pdf\" xlink:href=\"http://x/1.pdf\">PDF</self-uri>"
                + "<self-uri" + xlink + " content-type=\"html\" xlink:href=\"http://x/1\">Page</self-uri></book-meta></book>",
                text(new TwoSelfUris().go(parse("<book><book-meta><book-title/></book-meta></book>")).get(0)));
    }

    @Test
    public void noTexImprovementsRunOnTheSamples() throws Exception {
        File out = tempDir();
        // {DefaultInputRoot} resolves from the working directory's defaults.conf. The expected
        // output has keywords and sections added, while TeX stays as dollar text and no MathML is
        // produced.
        Engine engine = run("READ-DIR::{DefaultInputRoot}", "{NoTexImprovements}", "NlmWriter::" + out);
        assertEquals(0, engine.getErrors().size() + engine.getWarnings().size());
        String films = content(new File(out, "pcm/8/1/pcm-2022-15.xml"));
        assertTrue(films.contains("<kwd>thin films</kwd>"));
        assertTrue(films.contains("Energy $E=mc^2$ in thin films"));
        assertFalse(films.contains("<mml:"));
        assertTrue(films.contains("<sec id="));
    }
}
