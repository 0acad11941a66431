/*
 * Base type for pluggable tasks, each created by reflection from a class name and string
 * arguments. Every instance remembers the command text it was built from, and close is an empty
 * hook that subclasses may override to release resources.
 */
package eu.quavaza.transform.task;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class Task {
    protected static final String nameSeparator = "::";
    protected static final String paramSeparator = "::";
    
    private String originalCommand;
    
    public String getOriginalCommand() {
        return originalCommand;
    }

    public void setOriginalCommand(String originalCommand) {
        this.originalCommand = originalCommand;
    }

    public void close() {}
    
    public static Task getTask(String transName, String[] arguments, String command) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException {
        List<Class<String>> argTypes = new ArrayList<Class<String>>();
        for (int i = 0; i < arguments.length; i++) {
            argTypes.add(String.class);
        }
        
        // Needs a public constructor with exactly as many String parameters as there are
        // arguments. For example, two arguments require a (String, String) constructor, or
        // getConstructor throws NoSuchMethodException.
        Constructor<?> co = Class.forName(transName).getConstructor(argTypes.toArray(new Class[]{}));
        Task t = (Task) co.newInstance((Object[])arguments);
        t.setOriginalCommand(command);
        return t;
    }
}
