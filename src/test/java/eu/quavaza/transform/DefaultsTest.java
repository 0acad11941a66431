/*
 * Checks how Defaults reads its configuration. useDefaults writes the given config files into a
 * temporary folder, makes that folder the context class loader's only source and clears the static
 * fields Defaults caches, so each test sees just its own defaults.conf. The @After method puts the
 * original loader back and clears the cache again.
 */
package eu.quavaza.transform;

import static eu.quavaza.transform.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class DefaultsTest {

    @After
    public void restore() throws Exception {
        // Without this, the temporary loader and the values cached from it would carry over into
        // later tests.
        restoreDefaults();
    }

    @Test
    public void redirectingFileWinsAndPathPrefixIsSubstituted() throws Exception {
        // defaults.conf redirects to more/a.conf, yet the expected /mine shows that the
        // redirecting file's output.root beats a.conf's /theirs. input.root's {path.prefix} takes
        // a.conf's /p, so {DefaultInputRoot}/y becomes /p/in/y.
        useDefaults("defaults.conf", "redirect=more/a.conf\noutput.root=/mine\n",
                "more/a.conf", "path.prefix=/p\noutput.root=/theirs\ninput.root={path.prefix}/in\nxslt.param.lang=fr\n");
        assertEquals("/mine/x", Defaults.replaceDefaultRoot("{DefaultOutputRoot}/x"));
        assertEquals("/p/in/y", Defaults.replaceDefaultRoot("{DefaultInputRoot}/y"));
        assertEquals("fr", Defaults.getXsltParams().get("lang"));
        // xslt.param.lang arrives as the parameter lang, and the redirect key itself is not passed
        // on as a parameter.
        assertFalse(Defaults.getXsltParams().containsKey("redirect"));
    }

    @Test(expected = Defaults.DefaultsException.class)
    public void redirectLoopFails() throws Exception {
        // Each file redirects to the other, so the first read is expected to throw rather than
        // follow the loop.
        useDefaults("defaults.conf", "redirect=b.conf\n", "b.conf", "redirect=defaults.conf\n");
        Defaults.getOutputRoot();
    }

    @Test(expected = Defaults.DefaultsException.class)
    public void pathPrefixPlaceholderWithoutPrefixFails() throws Exception {
        // {path.prefix} is used but no path.prefix key is given anywhere.
        useDefaults("defaults.conf", "output.root={path.prefix}/out\n");
        Defaults.getOutputRoot();
    }

    @Test
    public void placeholderFailsOnlyWhenItsRootIsUndefined() throws Exception {
        // With only output.root set, its placeholder and {java.temp.dir} still resolve, and only
        // {DefaultInputRoot} throws, with a message naming input.root.
        useDefaults("defaults.conf", "output.root=/out\n");
        assertEquals("/out/a", Defaults.replaceDefaultRoot("{DefaultOutputRoot}/a"));
        assertFalse(Defaults.replaceDefaultRoot("{java.temp.dir}/t").contains("{"));
        try {
            Defaults.replaceDefaultRoot("{DefaultInputRoot}/a");
            fail();
        } catch (Defaults.DefaultsException e) {
            assertEquals("input.root is undefined.", e.getMessage());
        }
    }
}
