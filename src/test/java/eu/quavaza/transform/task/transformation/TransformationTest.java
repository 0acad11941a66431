/*
 * Runs the Filter, Split and SplitKeywords tasks through the apply helper on small parsed
 * documents and checks the list of documents each task returns.
 */
package eu.quavaza.transform.task.transformation;

import static eu.quavaza.transform.TestSupport.*;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class TransformationTest {
    private static final String meta = "<custom-meta-group><custom-meta><meta-name>provider</meta-name><meta-value>demo</meta-value></custom-meta></custom-meta-group>";

    @Test
    public void filterPassesOnAnyMatchAndDropsAllWithoutValidFilter() throws Exception {
        Document eng = parse("<a><language>eng</language></a>"), fre = parse("<a><language>fre</language><x/></a>"), none = parse("<a/>");
        // Two of three pass: eng matches ^eng$, fre fails that filter but has an x matched by .*,
        // and the empty document matches neither, so one matching filter is enough.
        assertEquals(2, apply("Filter::xpath://language_regex:^eng$::xpath://x_regex:.*", eng, fre, none).size());
        // A spec with no xpath/regex filter in it drops every document instead of passing them
        // all.
        assertEquals(0, apply("Filter::no filter here", eng, fre, none).size());
    }

    @Test
    public void splitGivesOneDocumentPerItemAndRenamesRepeatedIds() throws Exception {
        String article = "<article><front><article-meta><article-id pub-id-type=\"demo-id\">a1</article-id>"
                + "<article-id pub-id-type=\"doi\">10.1/x</article-id>" + meta + "</article-meta></front></article>";
        // Three items: two identical articles, both with demo-id a1, around a book.
        List<Document> docs = apply("Split", parse("<nlmmeta>" + article + "<book/>" + article + "</nlmmeta>"));
        assertEquals(3, docs.size());
        assertEquals("book", docs.get(1).getDocumentElement().getNodeName());
        assertTrue(text(docs.get(0)).contains(">a1<"));
        // The repeated id a1 in the second article becomes a1_1, while its doi is left as it was.
        assertTrue(text(docs.get(2)).contains(">a1_1<"));
        assertTrue(text(docs.get(2)).contains(">10.1/x<"));
        Document plain = parse("<article/>");
        // A document that is not an nlmmeta wrapper comes back as the very same object.
        assertSame(plain, apply("Split", plain).get(0));
    }

    @Test
    public void splitKeywordsOnCommasAndSemicolonsKeepingFormulas() throws Exception {
        Document doc = parse("<article><kwd-group><unstructured-kwd-group>alpha; beta, "
                + "<inline-formula><tex-math>x</tex-math></inline-formula> rule, gamma.</unstructured-kwd-group></kwd-group></article>");
        // Both semicolons and commas split, the final period is dropped and the inline formula
        // stays inside its keyword.
        assertEquals("<article><kwd-group><kwd>alpha</kwd><kwd>beta</kwd><kwd><inline-formula><tex-math>x</tex-math></inline-formula> rule</kwd>"
                + "<kwd>gamma</kwd></kwd-group></article>", text(apply("SplitKeywords", doc).get(0)));
    }
}
