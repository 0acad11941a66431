/*
 * Runs a configurable document-processing chain built from text lines. The first line names an
 * input task that yields DOM documents, and each later line names a transformation that every
 * document passes through in order. Chain lines come either from a caller's list or from a `.task`
 * file. Lines are trimmed, blank and `#` lines are dropped, and placeholder lines are expanded
 * into bundled chains. Callers construct the engine, call `run`, then read the errors and warnings
 * it has collected.
 */
package eu.quavaza.transform;

import eu.quavaza.transform.task.input.InputTask;
import eu.quavaza.transform.task.transformation.Transformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.w3c.dom.Document;

/***
 * Task chains execution engine. Reads task chain from file or input list and
 * executes one by one. Keeps and serves information about errors & warnings encountered
 * during execution.
 *
 */
public class Engine implements Runnable {
	/**
	 * Chain files that replace the placeholder lines; they are read through `readChain`, so they
	 * are looked up the same way and expanded again.
	 */
	private static final String defaultImprovChainFile = "defaults/default-improvements.task",
			noTexImprovChainFile = "defaults/notex-improvements.task";
	/**
	 * Already trimmed and expanded; entry 0 is the input task line.
	 */
	private final List<String> chain;
	private static final String defaultPath = "task-chains";
	private static final String resourceChainsLoc = "task/chains/";
	/**
	 * Errors are load and input failures; warnings are per-document transformation failures. Both
	 * lists persist for the engine's lifetime, so a second `run` adds to them.
	 */
	private final List<EngineException> errors = new ArrayList<EngineException>(), warnings = new ArrayList<EngineException>();

	/***
	 * @param chain
	 *            lines of tasks specification
	 */
	public Engine(List<String> chain) {
		// Expansion here also strips blank and `#` lines from the caller's list.
		this.chain = replaceDefaults(chain);
	}

	/***
	 * @param chainName
	 *            name of file with list of tasks. Looked up first in embedded
	 *            resources, then in the task-chains directory.
	 * @param defaultPath
	 *            not used.
	 */
	public Engine(String chainName, String defaultPath) {
		chain = new ArrayList<String>();
		// Reading failures land in `errors` before `run`; an unreadable file leaves the chain
		// empty, so `run` then adds an "empty task chain" error as well.
		chain.addAll(readChain(chainName + ".task"));
	}

	/***
	 * @see #Engine(String, String)
	 */
	public Engine(String chainName) {
		this(chainName, defaultPath);
	}

	/***
	 * Runs the chain named by args[0], prints the number of errors and warnings, and exits with
	 * status 1 when an error was recorded.
	 */
	public static void main(String[] args) {
		Engine engine = new Engine(args[0]);
		engine.run();
		System.out.println("Errors: " + engine.getErrors().size() + ", warnings: "
				+ engine.getWarnings().size());
		// Otherwise `main` returns normally and the exit status is 0.
		if (!engine.getErrors().isEmpty())
			System.exit(1);
	}

	/***
	 * @return list of errors encountered during execution. empty if no errors
	 */
	public List<EngineException> getErrors() {
		return errors;
	}

	/***
	 * @return list of warnings encountered during execution. empty if no
	 *         warnings
	 */
	public List<EngineException> getWarnings() {
		return warnings;
	}

	/***
	 * Executes task chain
	 */
	public void run() {
		go(chain);
	}

	private void go(List<String> chain) {
		if (chain.isEmpty()) {
			errors.add(new EngineException(
					"Cannot start engine, empty task chain."));
			return;
		}
		// A queue lets `remove` take the input line off the front, leaving only transformation
		// lines for the loop below.
		Queue<String> taskLines = new LinkedList<String>();
		taskLines.addAll(chain);
		String inputLine = taskLines.remove();
		InputTask inputTask;
		try {
			inputTask = InputTask.inputTaskFromString(inputLine);
		} catch (Exception e) {
			errors.add(new EngineException("Could not load input task : "
					+ inputLine, e));
			return;
		}
		List<Transformation> transformations = new ArrayList<Transformation>();
		// A line that fails to load is recorded as an error and left out, so the remaining
		// transformations still run without it.
		for (String line : taskLines) {
			try {
				transformations.add(Transformation
						.transformationFromString(line));
			} catch (Exception e) {
				errors.add(new EngineException("Could not load task : " + line,
						e));
			}
		}
		// An exception from the iterator stops all remaining documents, but the close calls below
		// still run.
		try {
			Iterator<Document> i = inputTask.iterator();
			while (i.hasNext()) {
				applyTransformations(i.next(), transformations);
			}
		} catch (Exception e) {
			errors.add(new EngineException("Error when running input task : "
					+ inputLine, e));
		}
		// The input and every loaded transformation are closed after success or a caught failure;
		// exceptions from `close` are not caught here.
		inputTask.close();
		for (Transformation transformation : transformations) {
			transformation.close();
		}
	}

	private void applyTransformations(Document doc,
			List<Transformation> transformations) {
		applyTransformations(doc, transformations, 0);
	}

	/**
	 * Depth-first fan-out: each document produced by step `pos` is fed through step `pos+1` before
	 * the next one is taken. For example, if step 0 yields 2 documents and step 1 yields 3 for
	 * each, then 6 documents reach step 2. Recursion ends once `pos` reaches the list size.
	 */
	private void applyTransformations(Document doc,
			List<Transformation> transformations, int pos) {
		if (pos >= transformations.size())
			return;
		try {
			for (Document d : transformations.get(pos).go(doc)) {
				applyTransformations(d, transformations, pos + 1);
			}
		} catch (Exception e) {
			// On failure the incoming document skips this step and goes on unchanged. Any outputs
			// already produced before the exception have also been forwarded.
			warnings.add(new EngineException("Error when applying task : "
					+ transformations.get(pos).getOriginalCommand(), e));
			applyTransformations(doc, transformations, pos + 1);
		}
	}

	private List<String> readChain(String chainFile) {
		List<String> transLines = new ArrayList<String>();
		InputStreamReader isr = null;
		try {
			// A relative resource name resolves against this class's package, so the lookup is
			// under `eu/quavaza/transform/task/chains/`.
			InputStream is = Engine.class
					.getResourceAsStream(resourceChainsLoc + chainFile);

			// Fallback path is relative to the working directory.
			if (is == null)
				is = new FileInputStream(new File(defaultPath, chainFile));

			// No charset is given, so the platform default is used.
			isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			String strLine;
			while ((strLine = reader.readLine()) != null) {
				transLines.add(strLine);
			}
		} catch (FileNotFoundException e) {
			// Nothing is thrown; the lines read so far (none) go on to expansion.
			errors.add(new EngineException("Chain file not found : " + chainFile
					, e));
		} catch (IOException e) {
			errors.add(new EngineException("Problem reading chain file : "
					+ chainFile, e));
		} finally {
			if (isr != null)
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		// Lines from chain files also pass through `replaceDefaults`, so placeholders inside
		// bundled chains are expanded too.
		return replaceDefaults(transLines);
	}

	private List<String> replaceDefaults(List<String> chain) {
		List<String> replaced = new ArrayList<String>();
		for (String line : chain) {
			// Trimming first means indented comments and whitespace-only lines are dropped as
			// well.
			line = line.trim();
			if (!line.startsWith("#") && !line.equals("")) {
				if (line.equals("{DefaultImprovements}")) {
					replaced.addAll(readChain(defaultImprovChainFile));
				} else if (line.equals("{NoTexImprovements}")) {
					replaced.addAll(readChain(noTexImprovChainFile));
				} else {
					replaced.add(line);
				}
			}
		}
		return replaced;
	}

	/***
	 * Engine run time exceptions.
	 *
	 */
	public class EngineException extends Exception {

		private static final long serialVersionUID = 7673713921897886048L;

		/**
		 * Each construction prints its stack trace immediately, so every recorded error or warning
		 * also appears on stderr. As an inner class, it needs an enclosing `Engine` instance.
		 */
		public EngineException(String message, Throwable cause) {
			super(message, cause);
			this.printStackTrace();
		}

		public EngineException(String message) {
			super(message);
			this.printStackTrace();
		}
	}

}
