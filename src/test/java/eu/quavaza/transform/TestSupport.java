package eu.quavaza.transform;

import eu.quavaza.transform.task.input.InputTask;
import eu.quavaza.transform.task.transformation.Transformation;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Helpers shared by the tests: documents from and to text, chain lines run by hand, temporary
 * files, and Defaults read from given files instead of defaults.conf.
 */
public final class TestSupport {
    /**
     * Taken when the class loads, so restoreDefaults returns to it after any number of useDefaults
     * calls.
     */
    private static final ClassLoader originalLoader = Thread.currentThread().getContextClassLoader();

    public static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /** The document as text, without its XML declaration. */
    public static String text(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        Utils.CopyTransformer.go(new DOMSource(doc), new StreamResult(out));
        // Dropping the declaration lets assertions compare element markup only.
        return out.toString().replaceFirst("<\\?xml[^>]*>", "");
    }

    /** Runs one transformation line on each document and closes it. */
    public static List<Document> apply(String line, Document... docs) throws Exception {
        // One instance serves all documents and is closed once at the end; for formula steps,
        // closing removes the working dir.
        Transformation t = Transformation.transformationFromString(line);
        List<Document> results = new ArrayList<Document>();
        for (Document doc : docs) {
            // One document can produce several results, so they are flattened into one list.
            results.addAll(t.go(doc));
        }
        t.close();
        return results;
    }

    public static List<Document> read(String inputLine) throws Exception {
        List<Document> docs = new ArrayList<Document>();
        InputTask.inputTaskFromString(inputLine).iterator().forEachRemaining(docs::add);
        return docs;
    }

    public static Engine run(String... lines) {
        Engine engine = new Engine(Arrays.asList(lines));
        engine.run();
        return engine;
    }

    public static File tempDir() throws Exception {
        // deleteOnExit removes only an empty directory, so a dir with files in it stays after the
        // JVM exits.
        File dir = Files.createTempDirectory("quavaza-test").toFile();
        dir.deleteOnExit();
        return dir;
    }

    /** Writes content to name under dir, making its folders. */
    public static File write(File dir, String name, String content) throws Exception {
        File file = new File(dir, name);
        // The name may hold folders, as in "a/c.xml" or "a b/c.xml".
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String content(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Makes Defaults read the given name, content pairs as its classpath config files. */
    public static void useDefaults(String... files) throws Exception {
        File dir = tempDir();
        // The arguments are name, content pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i += 2) {
            write(dir, files[i], files[i + 1]);
        }
        // With a null parent, resources are found only in dir, never in the project's own
        // classpath.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()}, null));
        resetDefaults();
    }

    /** Back to defaults.conf of the working directory. */
    public static void restoreDefaults() throws Exception {
        Thread.currentThread().setContextClassLoader(originalLoader);
        resetDefaults();
    }

    private static void resetDefaults() throws Exception {
        // Defaults caches in these static fields; nulling them forces a reload through the current
        // loader. A renamed field makes getDeclaredField throw.
        for (String name : new String[] {"props", "xsltParams", "inputRoot", "outputRoot"}) {
            Field field = Defaults.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
