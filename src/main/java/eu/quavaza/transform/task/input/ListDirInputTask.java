/*
 * Yields exactly one synthetic document that lists the paths of the files found under the roots,
 * instead of parsing those files. DirInputTask collects the files first, then this constructor
 * swaps in an iterator that builds a documents element with one path child per file, in list
 * order.
 */
package eu.quavaza.transform.task.input;

import eu.quavaza.transform.Defaults;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ListDirInputTask extends DirInputTask {
    
    public ListDirInputTask(String inputRootPaths) throws ParserConfigurationException, Defaults.DefaultsException {
        super(inputRootPaths);
        i = new ListDirTaskIterator(paths);        
    }
    
    private class ListDirTaskIterator implements Iterator<Document> {

        private final List<File> files;
        
        /**
         * One-shot flag: it starts true and the first next clears it, so even an empty file list
         * produces one documents element with no children.
         */
        private boolean hasNext = true;

        public ListDirTaskIterator(List<File> files) {
            this.files = files;
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public Document next() {
            if (hasNext) {
                hasNext = false;
                return buildList(files);
            }
            throw new NoSuchElementException();
        }
        
        private Document buildList(List<File> inputFiles) {
            // On Windows, backslashes are rewritten to forward slashes, so C:\data\a.xml is listed
            // as C:/data/a.xml. Paths are left as they are on other platforms.
            boolean filePathChange = System.getProperty("file.separator").equals("\\");
            Document doc = db.newDocument();
            Element documents = doc.createElement("documents");
            for (File file: inputFiles) {
                String filePath = file.getPath();
                if (filePathChange) {
                    filePath = filePath.replaceAll("\\\\", "/");
                }
                Element path = doc.createElement("path");
                path.setTextContent(filePath);
                documents.appendChild(path);
            }
            doc.appendChild(documents);
            return doc;
        }

        @Override
        public void remove() {}
    }
}
