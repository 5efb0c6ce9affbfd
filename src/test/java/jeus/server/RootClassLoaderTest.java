/*
 * Checks how RootClassLoader hands lookups to a registered loader and how it returns to its own
 * lookups once that loader is removed. Its own URLs point at one directory, and the registered
 * URLClassLoader has the test class path as its parent. Each directory holds an empty r.txt, so
 * resource lookups can show which loader answered.
 */
package jeus.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RootClassLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private URL dirWithResource(String name) throws Exception {
        File dir = tmp.newFolder(name);
        new FileOutputStream(new File(dir, "r.txt")).close();
        return dir.toURI().toURL();
    }

    private static void assertNotFound(RootClassLoader root, String className) {
        try {
            root.loadClass(className);
            fail(className + " was found");
        } catch (ClassNotFoundException expected) {
        }
    }

    @Test
    public void registeredLoaderTakesOverLookupsOutsideSystemPackages() throws Exception {
        URL own = dirWithResource("own");
        URL ejb = dirWithResource("ejb");
        // The root loader's own chain sees only its directory and the JDK; the registered one sees
        // the test class path too.
        RootClassLoader root = new RootClassLoader(new URL[] {own}, null);
        URLClassLoader ejbLoader = new URLClassLoader(new URL[] {ejb}, getClass().getClassLoader());
        // getURLs is expected to be empty while getOriginalURLs still returns the directory the
        // loader was built with.
        assertEquals(0, root.getURLs().length);
        assertArrayEquals(new URL[] {own}, root.getOriginalURLs());

        assertNotFound(root, "org.junit.Assert");
        root.registerEJBRootClassLoader(ejbLoader);

        assertSame(org.junit.Assert.class, root.loadClass("org.junit.Assert"));
        // Bootstrapper is expected not to be found, even though the registered loader's parent can
        // see target/classes.
        assertNotFound(root, Bootstrapper.class.getName());
        assertSame(String.class, root.loadClass("java.lang.String"));
        // loadClassFromSuper is expected to return null, not throw, when its own chain has no such
        // class.
        assertNull(root.loadClassFromSuper("org.junit.Assert", false));

        assertEquals(new URL(ejb, "r.txt"), root.getResource("r.txt"));
        assertEquals(new URL(own, "r.txt"), root.getResourceFromSuper("r.txt"));
        // findResources is expected to list the loader's own match first and the registered
        // loader's match after it.
        assertEquals(Arrays.asList(new URL[] {new URL(own, "r.txt"), new URL(ejb, "r.txt")}),
                Collections.list(root.findResources("r.txt")));

        // Removing the loader returns the one that was registered. After that, lookups are again
        // limited to the loader's own directory and the JDK.
        assertSame(ejbLoader, root.removeEJBRootClassLoader());
        assertNotFound(root, "org.junit.Assert");
        assertEquals(new URL(own, "r.txt"), root.getResource("r.txt"));
        assertEquals(Collections.singletonList(new URL(own, "r.txt")), Collections.list(root.findResources("r.txt")));
    }
}
