/*
 * Harvests with OAI lines from a local OAI-PMH server that StandInOaiServer starts from
 * stubs/oai-data. Each harvest writes through a LiteralWriter, and the test checks which records
 * arrived by the file names left in the output folder. One server is shared by every test in the
 * class and is stopped after the last one.
 */
package eu.quavaza.transform.task;

import static eu.quavaza.transform.TestSupport.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import eu.quavaza.transform.Engine;

import java.io.File;
import java.util.Arrays;

import oaiserver.StandInOaiServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Harvests from the stand-in OAI-PMH server, started on a free loopback port.
 */
public class OaiTest {
    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, and the port actually bound is read back to
        // build url.
        server = StandInOaiServer.start(0, new File("stubs/oai-data"));
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/oai";
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** Runs OAI::url::args into a LiteralWriter and gives the sorted names of what it wrote. */
    private static String harvest(String args) throws Exception {
        File out = tempDir();
        // Every harvest must finish with no errors and no warnings. The names are sorted because
        // File.list gives no defined order.
        Engine engine = run("OAI::" + url + "::" + args, "LiteralWriter::" + out);
        assertEquals(0, engine.getErrors().size() + engine.getWarnings().size());
        String[] names = out.list();
        Arrays.sort(names);
        return String.join(" ", names);
    }

    /** Record 6, the last of the phys set, is deleted: it has no metadata and is passed over. */
    @Test
    public void harvestsEveryRecordAcrossPages() throws Exception {
        // With no set given, the files are expected to be named 1.xml to 5.xml, and the five
        // records come across more than one response page.
        assertEquals("1.xml 2.xml 3.xml 4.xml 5.xml", harvest("oai_dc"));
    }

    @Test
    public void harvestsOneSetNamedAfterIdentifiers() throws Exception {
        // When a set is named, the expected file names are the record identifiers, here the two
        // records of the phys set.
        assertEquals("oai:demo:2.xml oai:demo:4.xml", harvest("oai_dc::phys"));
    }

    /** ListSets also names the set "fulltext", which has no oai_dc records and is passed over. */
    @Test
    public void harvestsAllSetsPassingOverEmptyOnes() throws Exception {
        assertEquals("oai:demo:1.xml oai:demo:2.xml oai:demo:3.xml oai:demo:4.xml oai:demo:5.xml", harvest("oai_dc::*"));
        // "*" harvests every set. Naming the set nothing next to math is expected to give exactly
        // the math set's records, so a set with no records adds nothing.
        assertEquals("oai:demo:1.xml oai:demo:3.xml oai:demo:5.xml", harvest("oai_dc::nothing::math"));
    }

    @Test
    public void datesNarrowTheHarvest() throws Exception {
        // from-date and until-date narrow the harvest to records 1 and 2.
        assertEquals("1.xml 2.xml", harvest("oai_dc::from-date:2020-06-01::until-date:2021-02-10"));
    }

    @Test
    public void unreachableServerIsAnError() throws Exception {
        // Starting a server and stopping it at once gives a port that nothing listens on, so the
        // harvest is expected to fail with exactly one error.
        HttpServer closed = StandInOaiServer.start(0, new File("stubs/oai-data"));
        closed.stop(0);
        Engine engine = run("OAI::http://127.0.0.1:" + closed.getAddress().getPort() + "/oai::oai_dc", "Split");
        assertEquals(1, engine.getErrors().size());
    }

    @Test
    public void addDspacePdfLinkAddsTheRecordsPdf() throws Exception {
        String article = "<article xmlns=\"http://jats.nlm.nih.gov\"><front><article-meta><article-id pub-id-type=\"demo-id\">ID</article-id>"
                + "<abstract/><custom-meta-group><custom-meta><meta-name>provider</meta-name><meta-value>demo</meta-value></custom-meta>"
                + "</custom-meta-group></article-meta></front></article>";
        // The {id} in the identifier template is expected to be filled with the article-id value,
        // for example oai:demo:1234.
        String line = "AddDspacePdfLink::" + url + "::oai:demo:{id}";
        String linked = text(apply(line, parse(article.replace("ID", "1234"))).get(0));
        // The link is expected as the element just before abstract, with its type, use, href and
        // text taken from the harvested record.
        assertTrue(linked.contains("<ext-link xmlns:xlink=\"http://www.w3.org/1999/xlink\" ext-link-type=\"quavaza-fulltext:application/pdf\" "
                + "specific-use=\"index,enhance,serve\" xlink:href=\"https://repository.example.org/bitstream/1234/article.pdf\">MetaFull (PDF)</ext-link><abstract/>"));
        Document missing = parse(article.replace("ID", "99"));
        // The server has no record for id 99, so the document is expected to come out unchanged.
        // It is compared with a freshly parsed copy because apply may change missing in place.
        assertEquals(text(parse(article.replace("ID", "99"))), text(apply(line, missing).get(0)));
    }
}
