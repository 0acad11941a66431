/*
 * Checks the input lines READ-FILE, READ-DIR and LIST-DIR. The read helper drains the input task's
 * iterator into a list, so document order and count are what each test compares.
 */
package eu.quavaza.transform.task;

import static eu.quavaza.transform.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class InputTaskTest {

    @Test
    public void readFileReadsEachPathInOrder() throws Exception {
        // Two paths joined by :: are read in the order given. growth.xml has no namespace, while
        // films.xml is in the JATS namespace.
        List<Document> docs = read("READ-FILE::sample/input/growth.xml::sample/input/films.xml");
        assertEquals(2, docs.size());
        assertNull(docs.get(0).getDocumentElement().getNamespaceURI());
        assertEquals("http://jats.nlm.nih.gov", docs.get(1).getDocumentElement().getNamespaceURI());
        // A path whose folder name contains a space must still be read.
        File spaced = write(tempDir(), "a b/c.xml", "<c/>");
        assertEquals("c", read("READ-FILE::" + spaced).get(0).getDocumentElement().getNodeName());
    }

    @Test
    public void readDirIsRecursiveSortedAndSkipsDotFiles() throws Exception {
        File dir = tempDir();
        write(dir, "b.xml", "<b/>");
        write(dir, "a/c.xml", "<c/>");
        write(dir, ".hidden.xml", "<h/>");
        write(dir, ".git/d.xml", "<d/>");
        // c comes before b because a/c.xml sorts before b.xml by path. The dot file and everything
        // under the dot folder are both skipped.
        List<Document> docs = read("READ-DIR::" + dir);
        assertEquals(2, docs.size());
        assertEquals("c", docs.get(0).getDocumentElement().getNodeName());
        assertEquals("b", docs.get(1).getDocumentElement().getNodeName());
    }

    @Test
    public void listDirGivesOneDocumentOfPaths() throws Exception {
        File dir = tempDir();
        File b = write(dir, "b.xml", "<b/>");
        File c = write(dir, "a/c.xml", "<c/>");
        List<Document> docs = read("LIST-DIR::" + dir);
        assertEquals(1, docs.size());
        // LIST-DIR yields a single documents element with one path per file, in the same sorted
        // order as READ-DIR.
        assertEquals("<documents><path>" + c + "</path><path>" + b + "</path></documents>",
                text(docs.get(0)));
    }

    @Test
    public void volumeDtdEntitiesParse() throws Exception {
        // The entity &eacute; is declared only in the DTD this doctype names, so the test expects
        // that DTD to be found and é to come out in the title text.
        File file = write(tempDir(), "vol.xml", "<!DOCTYPE volume SYSTEM \"http://www-mathdoc.ujf-grenoble.fr/NUMDAM/dtds/volphys.dtd\">\n"
                + "<volume><title>Th&eacute;orie des nombres</title></volume>");
        assertEquals("Théorie des nombres", read("READ-FILE::" + file).get(0).getDocumentElement().getTextContent());
    }
}
