/*
 * Stand-in OAI-PMH repository server, plain JDK, for trying and testing the OAI input task and
 * AddDspacePdfLink without a real repository. It serves the records kept as files under a data
 * folder (stubs/oai-data): one OAI <record> a file, in a folder per metadataPrefix.
 * Start: java -cp target/classes oaiserver.StandInOaiServer PORT [DATA_DIR]
 * Base URL: http://127.0.0.1:PORT/oai
 */
package oaiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class StandInOaiServer {
    private static final String OAI_NAMESPACE = "http://www.openarchives.org/OAI/2.0/";
    private static final int PAGE_SIZE = 2;

    private final File dataDir;

    private StandInOaiServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/oai-data"));
        System.out.println("OAI-PMH stand-in serving http://127.0.0.1:" + server.getAddress().getPort() + "/oai");
    }

    /**
     * @param port
     *            0 for any free port
     */
    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StandInOaiServer handler = new StandInOaiServer(dataDir);
        server.createContext("/oai", handler::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nv = pair.split("=", 2);
            params.put(nv[0], nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
        }
        String body;
        try {
            body = answer(params);
        } catch (Exception e) {
            body = error("badArgument", String.valueOf(e.getMessage()));
        }
        // The request element holds only the path and has no attributes for the arguments, whereas
        // an OAI-PMH repository puts the base URL there.
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<OAI-PMH xmlns=\"" + OAI_NAMESPACE + "\">"
                + "<responseDate>" + Instant.now().toString().replaceFirst("\\.\\d+", "") + "</responseDate>"
                + "<request>" + escape(exchange.getRequestURI().getPath()) + "</request>" + body + "</OAI-PMH>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Map<String, String> params) throws Exception {
        String verb = String.valueOf(params.get("verb"));
        if (verb.equals("ListSets")) {
            TreeSet<String> specs = new TreeSet<String>();
            for (File folder : folders()) {
                for (StoredRecord r : records(folder)) {
                    specs.addAll(r.sets);
                }
            }
            StringBuilder sb = new StringBuilder("<ListSets>");
            for (String spec : specs) {
                sb.append("<set><setSpec>").append(escape(spec)).append("</setSpec><setName>")
                        .append(escape(spec)).append("</setName></set>");
            }
            // When no record has a setSpec, this returns an empty ListSets rather than the
            // noSetHierarchy error that OAI-PMH defines.
            return sb.append("</ListSets>").toString();
        }
        if (verb.equals("GetRecord")) {
            // A missing metadataPrefix looks up a folder named null and gives
            // cannotDisseminateFormat, where OAI-PMH calls for badArgument.
            File folder = new File(dataDir, String.valueOf(params.get("metadataPrefix")));
            if (!folder.isDirectory()) {
                return error("cannotDisseminateFormat", "The metadata format is not supported by this repository.");
            }
            for (StoredRecord r : records(folder)) {
                if (r.identifier.equals(params.get("identifier"))) {
                    return "<GetRecord>" + r.xml + "</GetRecord>";
                }
            }
            // A GetRecord without an identifier also ends here with idDoesNotExist rather than
            // badArgument.
            return error("idDoesNotExist", "No matching identifier in this repository.");
        }
        if (verb.equals("ListRecords")) {
            return listRecords(params);
        }
        // Identify, ListIdentifiers and ListMetadataFormats, which an OAI-PMH repository must
        // answer, fall through to badVerb here.
        return error("badVerb", "Illegal OAI verb.");
    }

    /**
     * A resumption token is "offset|metadataPrefix|set|from|until" of the original request.
     */
    private String listRecords(Map<String, String> params) throws Exception {
        int offset = 0;
        String token = params.get("resumptionToken");
        if (token != null) {
            String[] parts = token.split("\\|", -1);
            if (parts.length != 5 || !parts[0].matches("\\d+")) {
                return error("badResumptionToken", "The value of the resumptionToken argument is invalid or expired.");
            }
            offset = Integer.parseInt(parts[0]);
            String[] names = {"metadataPrefix", "set", "from", "until"};
            for (int i = 0; i < names.length; i++) {
                // Any other arguments sent with the token are overwritten rather than rejected as
                // OAI-PMH requires for an exclusive resumptionToken.
                params.put(names[i], parts[i + 1].isEmpty() ? null : parts[i + 1]);
            }
        }
        File folder = new File(dataDir, String.valueOf(params.get("metadataPrefix")));
        if (!folder.isDirectory()) {
            return error("cannotDisseminateFormat", "The metadata format is not supported by this repository.");
        }
        String set = params.get("set"), from = params.get("from"), until = params.get("until");
        List<StoredRecord> matching = new ArrayList<StoredRecord>();
        for (StoredRecord r : records(folder)) {
            if ((set == null || r.sets.contains(set)) && (from == null || r.datestamp.compareTo(from) >= 0)
                    && (until == null || r.datestamp.compareTo(until) <= 0)) {
                matching.add(r);
            }
        }
        if (matching.isEmpty()) {
            return error("noRecordsMatch", "The combination of the values of the from, until, set and metadataPrefix arguments results in an empty list.");
        }
        if (offset >= matching.size()) {
            return error("badResumptionToken", "The value of the resumptionToken argument is invalid or expired.");
        }
        StringBuilder sb = new StringBuilder("<ListRecords>");
        int end = Math.min(offset + PAGE_SIZE, matching.size());
        for (StoredRecord r : matching.subList(offset, end)) {
            sb.append(r.xml);
        }
        if (end < matching.size()) {
            sb.append("<resumptionToken>").append(escape(String.join("|", String.valueOf(end), folder.getName(),
                    orEmpty(set), orEmpty(from), orEmpty(until)))).append("</resumptionToken>");
        } else if (offset > 0) {
            sb.append("<resumptionToken/>");
        }
        return sb.append("</ListRecords>").toString();
    }

    private File[] folders() {
        File[] folders = dataDir.listFiles(File::isDirectory);
        return folders == null ? new File[0] : folders;
    }

    private static List<StoredRecord> records(File folder) throws Exception {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        Arrays.sort(files);
        List<StoredRecord> records = new ArrayList<StoredRecord>();
        for (File file : files) {
            records.add(new StoredRecord(file));
        }
        return records;
    }

    private static String error(String code, String text) {
        return "<error code=\"" + code + "\">" + escape(text) + "</error>";
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    /**
     * One record file: its header fields, and its text without the XML declaration.
     */
    private static class StoredRecord {
        private static final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        static {
            dbf.setNamespaceAware(true);
        }

        final String identifier;
        final String datestamp;
        final List<String> sets = new ArrayList<String>();
        final String xml;

        StoredRecord(File file) throws Exception {
            Document doc = dbf.newDocumentBuilder().parse(file);
            identifier = doc.getElementsByTagNameNS(OAI_NAMESPACE, "identifier").item(0).getTextContent().trim();
            datestamp = doc.getElementsByTagNameNS(OAI_NAMESPACE, "datestamp").item(0).getTextContent().trim();
            NodeList specs = doc.getElementsByTagNameNS(OAI_NAMESPACE, "setSpec");
            for (int i = 0; i < specs.getLength(); i++) {
                sets.add(specs.item(i).getTextContent().trim());
            }
            xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replaceFirst("^<\\?xml[^>]*\\?>", "");
        }
    }
}
