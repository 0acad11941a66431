/*
 * Shared base for file inputs. The constructor turns the separator-split argument into absolute,
 * normalized files in paths. Subclasses then set the inherited iterator, often by wrapping a file
 * list in FileInputTaskIterator, which parses each file with the inherited document builder.
 */
package eu.quavaza.transform.task.input;

import eu.quavaza.transform.Defaults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class FileSystemInputTask extends InputTask {
    protected List<File> paths = new ArrayList<File>();
    
    /**
     * Splits on "::", resolves the default root, then makes each path absolute and normalized
     * through URI. For example, "a/../b.xml" becomes the absolute ".../b.xml".
     */
    public FileSystemInputTask(String inputPaths) throws ParserConfigurationException, Defaults.DefaultsException {
        String[] in = inputPaths.split(paramSeparator);
        for (String inputPath: in) {
            paths.add(new File(new File(Defaults.replaceDefaultRoot(inputPath)).getAbsoluteFile().toURI().normalize()));
        }

    }

    protected class FileInputTaskIterator implements Iterator<Document> {
        private final Iterator<File> i;

        public FileInputTaskIterator(Iterator<File> i) {
            this.i = i;
        }

        @Override
        public boolean hasNext() {
            return i.hasNext();
        }

        @Override
        public Document next() {
            // A file that fails to parse does not stop iteration: the error is printed and next
            // returns null, so consumers must accept null documents.
            File next = i.next();
            try {
                return db.parse(next);
            } catch (SAXException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println("failed input : "+next.getAbsolutePath());
            return null;
        }

        /**
         * remove does nothing, so the file list is never changed through this iterator.
         */
        @Override
        public void remove() {
        }
        
    }
}
