/*
 * Expands each root path into the files found under it, replaces the path list with those files,
 * and yields each file as a parsed document.
 */
package eu.quavaza.transform.task.input;

import eu.quavaza.transform.Defaults;
import eu.quavaza.transform.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

public class DirInputTask extends FileSystemInputTask {

    public DirInputTask(String inputRootPaths) throws ParserConfigurationException, Defaults.DefaultsException {
        super(inputRootPaths);

        List<File> files = new ArrayList<File>();
        for (File root: paths) {
            files.addAll(Utils.recursiveFileList(root, null));
        }
        // Overwriting paths matters because subclasses such as ListDirInputTask read it after this
        // constructor returns.
        paths = files;
        
        i = new FileSystemInputTask.FileInputTaskIterator(files.iterator());
    }

}
