/*
 * Base for chain tasks that supply the documents an engine processes, exposed through
 * `iterator()`, which returns the iterator subclasses store in `i`. Each instance gets its own
 * namespace-aware `DocumentBuilder` with a resolver that replaces external entities and DTDs with
 * empty input, except one DTD served from a bundled resource. The static factory maps a chain
 * line's task name to a class and builds it through `Task.getTask`.
 */
package eu.quavaza.transform.task.input;

import eu.quavaza.transform.task.Task;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.EntityResolver2;

/***
 *
 * Input tasks return Document in an {@link Iterator}.
 *
 */
public abstract class InputTask extends Task implements Iterable<Document> {

	protected final DocumentBuilder db;
	public static final String ORIGINAL_NAME_DATA_KEY = "original-name";

	/**
	 * The factory is shared and set namespace-aware once, in the static block, before any
	 * constructor creates a builder.
	 */
	private static final DocumentBuilderFactory dbf = DocumentBuilderFactory
			.newInstance();
	static {
		dbf.setNamespaceAware(true);
	}

	/**
	 * Subclasses must assign this before `iterator()` is called; the base class never sets it.
	 */
	protected Iterator<Document> i;

	public InputTask() throws ParserConfigurationException {
		db = dbf.newDocumentBuilder();
		db.setEntityResolver(new TempEntityResolver());
	}

	public Iterator<Document> iterator() {
		return i;
	}

	/***
	 * @param line
	 *            the line has format : TaskName::Arguments
	 * @return the {@link InputTask} specified by the given line
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 */
	public static InputTask inputTaskFromString(String line)
			throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException {
		// Splits only at the first separator, so the arguments part may itself contain the
		// separator. The array therefore holds zero or one argument string.
		List<String> lineParts = Arrays.asList(line.split(nameSeparator, 2));
		String transName = lineParts.get(0);
		String[] arguments = lineParts.subList(1, lineParts.size()).toArray(
				new String[0]);
		if (transName.equals("READ-DIR")) {
			transName = "eu.quavaza.transform.task.input.DirInputTask";
		} else if (transName.equals("READ-FILE")) {
			transName = "eu.quavaza.transform.task.input.FileInputTask";
		} else if (transName.equals("LIST-DIR")) {
			transName = "eu.quavaza.transform.task.input.ListDirInputTask";
		} else if (transName.equals("OAI")) {
			transName = "eu.quavaza.transform.task.input.OaiInputTask";
		} else if (!transName.contains(".")) {
			transName = "eu.quavaza.transform.task.input." + transName;
		}
		// The cast fails if the named class is not an `InputTask`.
		return (InputTask) Task.getTask(transName, arguments, line);
	}

	public class TempEntityResolver implements EntityResolver2 {

		public InputSource resolveEntity(String publicId, String systemId) {
			// An empty reader makes the parser read nothing for the entity instead of fetching it.
			return new InputSource(new StringReader(""));
		}

		public InputSource resolveEntity(String name, String publicId,
				String baseURI, String systemId) {
			// Only this system id is served, from `volphys.dtd` next to this class; every other
			// one resolves to empty input.
			if (systemId
					.equals("http://www-mathdoc.ujf-grenoble.fr/NUMDAM/dtds/volphys.dtd")) {
				return new InputSource(getClass().getResourceAsStream(
						"volphys.dtd"));
			}

			return new InputSource(new StringReader(""));
		}

		public InputSource getExternalSubset(String name, String baseURI)
				throws SAXException, IOException {
			// Returning null supplies no external subset for documents without a DOCTYPE.
			return null;
		}

	}
}
