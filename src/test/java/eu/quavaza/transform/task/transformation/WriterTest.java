/*
 * Runs the FileWriter, LiteralWriter and NlmWriter tasks through apply into temporary folders,
 * then checks which files appear and what they hold. The article helper builds a minimal article
 * whose journal, volume, issue and article ids all use the demo-id type and whose custom meta
 * names the provider demo.
 */
package eu.quavaza.transform.task.transformation;

import static eu.quavaza.transform.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Document;

public class WriterTest {
    private static final String meta = "<custom-meta-group><custom-meta><meta-name>provider</meta-name><meta-value>demo</meta-value></custom-meta></custom-meta-group>";

    private static String article(String attributes) {
        return "<article" + attributes + "><front><journal-meta><journal-id journal-id-type=\"demo-id\">j</journal-id>"
                + "<journal-title-group><journal-title>J. T</journal-title></journal-title-group></journal-meta><article-meta>"
                + "<article-id pub-id-type=\"demo-id\">a</article-id><volume-id pub-id-type=\"demo-id\">v</volume-id>"
                + "<issue-id pub-id-type=\"demo-id\">i</issue-id>" + meta + "</article-meta></front></article>";
    }

    @Test
    public void fileWriterWritesEachDocumentToItsFile() throws Exception {
        File out = new File(tempDir(), "deep/out.xml");
        // Both documents go to the same path, under a folder that does not exist yet, and the file
        // ends up holding the second one.
        apply("FileWriter::" + out, parse("<first/>"), parse("<a>\n  <b> x </b>\n</a>"));
        // The XML declaration is cut off before comparing, and the expected text shows nested
        // elements re-indented from two spaces to three.
        assertEquals("<a>\n   <b> x </b>\n</a>", content(out).replaceFirst("<\\?xml[^>]*>\\s*", "").trim());
    }

    @Test
    public void literalWriterUsesOriginalNameElseNumbers() throws Exception {
        File out = tempDir();
        Document named = parse("<named/>");
        // The expected name oai:x12b shows that the slash, dot, space and parentheses are removed
        // from original-name while the colon stays.
        named.setUserData("original-name", "oai:x/1.2 (b)", null);
        apply("LiteralWriter::" + out, parse("<one/>"), named, parse("<two/>"));
        assertTrue(content(new File(out, "1.xml")).contains("<one/>"));
        assertTrue(content(new File(out, "oai:x12b.xml")).contains("<named/>"));
        // Unnamed documents are numbered among themselves, so <two/> becomes 2.xml even though it
        // is the third document.
        assertTrue(content(new File(out, "2.xml")).contains("<two/>"));
    }

    @Test
    public void nlmWriterBuildsPathsFromIds() throws Exception {
        File out = tempDir();
        write(out, "old.xml", "<old/>");
        String jats = article(" xmlns=\"http://jats.nlm.nih.gov\""), nlmBookMeta = "<book-id pub-id-type=\"demo-id\">b</book-id>"
                + meta.replace("<custom-meta-group>", "<custom-meta-group xmlns=\"http://jats.nlm.nih.gov\">");
        // clean empties the folder first, as the missing old.xml shows. Both articles map to
        // journal/volume/issue/article ids, and the second becomes a_1 because the path is taken.
        // foo goes to unknown/output_1, and each book goes to its book id at the top level.
        apply("NlmWriter::" + out + "::clean", parse(jats), parse(article("")), parse("<foo/>"),
                parse("<book xmlns=\"http://quavaza.org/schema/2.0/quavaza-book\"><book-meta>" + nlmBookMeta + "</book-meta></book>"),
                parse("<book><book-meta>" + meta.replace("<custom", "<book-id pub-id-type=\"demo-id\">c</book-id><custom") + "</book-meta></book>"));
        assertFalse(new File(out, "old.xml").exists());
        // Only the first article was parsed with the JATS namespace, and the written file keeps
        // it.
        assertTrue(content(new File(out, "j/v/i/a.xml")).contains("http://jats.nlm.nih.gov"));
        assertFalse(content(new File(out, "j/v/i/a_1.xml")).contains("http://jats.nlm.nih.gov"));
        assertTrue(new File(out, "unknown/output_1.xml").exists());
        assertTrue(new File(out, "b.xml").exists());
        assertTrue(new File(out, "c.xml").exists());
    }

    @Test
    public void nlmWriterTitleLevelAndOnlyValid() throws Exception {
        File out = tempDir();
        // only-valid keeps foo out, leaving one file. With title, that file is named from the
        // journal title J. T, which loses its dot and space to become JT.
        apply("NlmWriter::" + out + "::only-valid::title::none", parse(article("")), parse("<foo/>"));
        assertEquals(1, out.list().length);
        assertTrue(new File(out, "JT.xml").exists());
    }
}
