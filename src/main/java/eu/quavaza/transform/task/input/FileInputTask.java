/*
 * Treats each given path as one input file and yields the files as parsed documents, in the order
 * they were listed.
 */
package eu.quavaza.transform.task.input;

import eu.quavaza.transform.Defaults;

import javax.xml.parsers.ParserConfigurationException;

public class FileInputTask extends FileSystemInputTask {

    public FileInputTask(String inputPaths) throws ParserConfigurationException, Defaults.DefaultsException {
        super(inputPaths);
        
        i = new FileSystemInputTask.FileInputTaskIterator(paths.iterator());
    }

}
