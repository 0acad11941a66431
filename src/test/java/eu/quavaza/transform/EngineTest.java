/*
 * Runs whole task chains through Engine and checks how failures are counted. Chains come from
 * lines given in the test, from a named chain, and from the main method run in a child JVM. A
 * chain line that cannot be loaded is expected to count as an error. A step that throws while
 * running counts as a warning, and its document still reaches the writer.
 */
package eu.quavaza.transform;

import static eu.quavaza.transform.TestSupport.*;
import static org.junit.Assert.*;

import eu.quavaza.tex.TexToNlmException;

import java.io.File;

import org.junit.Test;

public class EngineTest {

    @Test
    public void chainLinesRunFromInputToWriter() throws Exception {
        File out = new File(tempDir(), "out.xml");
        // The comment line and the blank line are expected to be skipped, and the leading spaces
        // before Split are allowed. No formula step runs here, so $x^2$ stays as plain text in the
        // written title.
        Engine engine = run("# a comment", "", "READ-FILE::sample/input/growth.xml", "  Split", "FileWriter::" + out);
        assertEquals(0, engine.getErrors().size() + engine.getWarnings().size());
        assertTrue(content(out).contains("<article-title>Growth of $x^2$ and $\\sqrt{n}$ sequences</article-title>"));
    }

    /** The README's sample chain, by name from task-chains/, with {DefaultImprovements}. */
    @Test
    public void namedChainRunsTheDefaultImprovements() throws Exception {
        Engine engine = new Engine("sample");
        engine.run();
        assertEquals(0, engine.getErrors().size() + engine.getWarnings().size());
        String growth = content(new File("target/sample-output/jmp/12/3/jmp-2021-7.xml"));
        assertTrue(growth.contains("<tex-math>x^2</tex-math>"));
        assertTrue(growth.contains("<mml:msup>"));
        assertTrue(growth.contains("<tex-math>\\sum_{k=1}^{n} k = \\frac{n(n+1)}{2}</tex-math>"));
        // display="block" is what a display formula's MathML carries, as FormulaTest's
        // disp-formula case shows, so the sum formula must have been converted as display math.
        assertTrue(growth.contains("display=\"block\""));
        assertTrue(growth.contains("<kwd>growth</kwd>"));
        assertTrue(growth.contains("<sec id="));
        // The improvements must leave no empty p element behind.
        assertFalse(growth.contains("<p/>"));
        String films = content(new File("target/sample-output/pcm/8/1/pcm-2022-15.xml"));
        assertTrue(films.contains("<tex-math>\\Delta = 2 k T</tex-math>"));
        assertTrue(films.contains("<kwd>superconductivity</kwd>"));
    }

    @Test
    public void mainExitsWithErrorStatus() throws Exception {
        // A separate JVM with the same classpath is the only way to observe the exit status of
        // main; merging stderr into stdout puts the summary line into output.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Engine.class.getName(), "no-such-chain")
                .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        // An unknown chain name is expected to give exit status 1, and the summary is expected to
        // report two errors.
        assertEquals(1, p.waitFor());
        assertTrue(output.contains("Errors: 2, warnings: 0"));
    }

    @Test
    public void emptyOrUnknownChainIsAnError() {
        // A chain made only of a comment and whitespace has no tasks left, which counts as one
        // error.
        Engine engine = run("# only a comment", " ");
        assertEquals(1, engine.getErrors().size());
        assertTrue(engine.getErrors().get(0).getMessage().contains("empty task chain"));
        engine = new Engine("no-such-chain");
        engine.run();
        assertTrue(engine.getErrors().get(0).getMessage().contains("Chain file not found"));
    }

    @Test
    public void unloadableInputLineRunsNothing() throws Exception {
        File out = new File(tempDir(), "out.xml");
        // READ-NOTHING is not a known input type, so no task runs and the writer never creates
        // out.
        Engine engine = run("READ-NOTHING::sample/input", "FileWriter::" + out);
        assertEquals(1, engine.getErrors().size());
        assertTrue(engine.getErrors().get(0).getMessage().contains("Could not load input task"));
        assertFalse(out.exists());
    }

    /** A line that fails to load is an error; a step that throws is a warning and its document goes on. */
    @Test
    public void failingStepsLeaveTheOthersRunning() throws Exception {
        File dir = tempDir();
        // The unbalanced \frac{1}{ makes SnuggleTeX report errors, so converting this formula
        // fails.
        File in = write(dir, "in.xml", "<article><front><title-group><article-title>Bad $\\frac{1}{$ formula</article-title></title-group></front></article>");
        File out = new File(dir, "out.xml");
        // NoSuchStep cannot be loaded and gives the one error. FormatFormulas throws a
        // TexToNlmException and gives the one warning, and the document is still written with its
        // title text unchanged.
        Engine engine = run("READ-FILE::" + in, "FormatFormulas", "NoSuchStep", "FileWriter::" + out);
        assertEquals(1, engine.getErrors().size());
        assertTrue(engine.getErrors().get(0).getMessage().contains("NoSuchStep"));
        assertEquals(1, engine.getWarnings().size());
        assertTrue(engine.getWarnings().get(0).getCause() instanceof TexToNlmException);
        assertTrue(content(out).contains("Bad $\\frac{1}{$ formula"));
    }
}
