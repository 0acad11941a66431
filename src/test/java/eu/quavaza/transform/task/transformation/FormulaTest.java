/*
 * Tests FormatFormulas and AddMml, which put TeX and its SnuggleTeX MathML side by side in an
 * alternatives element. A failing formula must surface as a TexToNlmException. Each conversion
 * leaves its files in a working folder that close removes.
 */
package eu.quavaza.transform.task.transformation;

import static eu.quavaza.transform.TestSupport.*;
import static org.junit.Assert.*;

import eu.quavaza.tex.TexToNlmException;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Document;

public class FormulaTest {
    /**
     * The mml:math start tag is left open so each test can add ">" or a display attribute after
     * it.
     */
    private static final String mml = "<mml:math xmlns:mml=\"http://www.w3.org/1998/Math/MathML\"";

    @Test
    public void formatFormulasConvertsDollarFormulasInPlace() throws Exception {
        Document doc = parse("<article xmlns=\"http://jats.nlm.nih.gov\"><title-group><article-title>On $x^2$ growth</article-title></title-group>"
                + "<abstract><p>Take $y$.</p></abstract><body><p>Not $z$</p></body></article>");
        // The expected output shows $...$ converted inside article-title and abstract, while the
        // body paragraph keeps $z$ as text. The text around each formula stays in place.
        String out = text(apply("FormatFormulas", doc).get(0));
        assertTrue(out.contains("<article-title>On <inline-formula><alternatives><tex-math>x^2</tex-math>" + mml
                + "><mml:msup><mml:mi>x</mml:mi><mml:mn>2</mml:mn></mml:msup></mml:math></alternatives></inline-formula> growth</article-title>"));
        assertTrue(out.contains("<p>Take <inline-formula><alternatives><tex-math>y</tex-math>" + mml + "><mml:mi>y</mml:mi></mml:math></alternatives></inline-formula>.</p>"));
        assertTrue(out.contains("<p>Not $z$</p>"));
    }

    @Test
    public void addMmlConvertsTexMathOfFormulas() throws Exception {
        // a_1 sits bare in inline-formula and should gain a new alternatives wrapper. b is already
        // in alternatives, so its MathML should go straight after tex-math and before graphic,
        // with display="block" because it is a disp-formula.
        Document doc = parse("<article><p><inline-formula><tex-math>a_1</tex-math></inline-formula><disp-formula><alternatives>"
                + "<tex-math>b</tex-math><graphic/></alternatives></disp-formula></p></article>");
        String out = text(apply("AddMml", doc).get(0));
        assertTrue(out.contains("<inline-formula><alternatives><tex-math>a_1</tex-math>" + mml + "><mml:msub>"));
        assertTrue(out.contains("<tex-math>b</tex-math>" + mml + " display=\"block\"><mml:mi>b</mml:mi></mml:math><graphic/>"));
        // A second run must change nothing, since formulas that already hold MathML are skipped.
        assertEquals(out, text(apply("AddMml", doc).get(0)));
    }

    @Test(expected = TexToNlmException.class)
    public void malformedFormulaFails() throws Exception {
        // SnuggleTeX reports errors for the unbalanced \frac, TexToNlm.convert throws them as a
        // TexToNlmException, and apply passes it on.
        apply("FormatFormulas", parse("<article><abstract>$\\frac{1}{$</abstract></article>"));
    }

    /** Each conversion leaves N.tex and N.mml in the working dir, which close removes. */
    @Test
    public void workingDirIsGoneAfterClose() throws Exception {
        String tmp = System.getProperty("java.io.tmpdir");
        File dir = tempDir();
        // Pointing java.io.tmpdir at an empty folder makes the transformation's working folder its
        // only entry. The old value is restored in finally so later tests keep the real temp dir.
        System.setProperty("java.io.tmpdir", dir.getPath());
        try {
            Transformation addMml = Transformation.transformationFromString("AddMml");
            addMml.go(parse("<inline-formula><tex-math>x</tex-math></inline-formula>"));
            File work = dir.listFiles()[0];
            // The first conversion is numbered 1, and an inline formula is written with $
            // delimiters, so 1.tex holds $x$.
            assertTrue(content(new File(work, "1.tex")).equals("$x$") && new File(work, "1.mml").exists());
            addMml.close();
            assertEquals(0, dir.list().length);
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }
    }
}
