/*
 * Base for tasks that turn one DOM document into a list of result documents, with a factory that
 * builds a task from a text line.
 */
package eu.quavaza.transform.task.transformation;

import eu.quavaza.transform.task.Task;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;

public abstract class Transformation extends Task {
  
  public abstract List<Document> go(Document source) throws Exception;
  
  public static Transformation transformationFromString(String line) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
    
    // Split at most once on nameSeparator, read as a regular expression: the head is the class
    // name and the remainder, if any, is the single argument.
    List<String> lineParts = Arrays.asList(line.split(nameSeparator, 2));
    String transName = lineParts.get(0);
    String[] arguments = lineParts.subList(1, lineParts.size()).toArray(new String[0]);
    
    // Unqualified names such as Xslt resolve in this package.
    if(!transName.contains(".")) {
      transName = "eu.quavaza.transform.task.transformation." + transName;
    }
    
    return (Transformation)Task.getTask(transName, arguments, line);
  }

}
