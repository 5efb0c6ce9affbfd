/*
 * Class loader over the JEUS class path that can hand lookups to a registered secondary EJB
 * loader. While one is registered, classes outside the java., jeus. and javax. prefixes and
 * single-resource lookups go to it, and findResources merges results from both. getURLs reports an
 * empty array, while getOriginalURLs returns the URLs given to the constructor.
 */
package jeus.server;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import jeus.util.CompoundEnumeration;

public class RootClassLoader extends URLClassLoader {
    private URLClassLoader loader;
    public static final URL[] DUMMY_URL = new URL[] {};

    public RootClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
        this.originalURLs = urls;
    }

    public void registerEJBRootClassLoader(URLClassLoader loader) {
        this.loader = loader;
    }

    public URLClassLoader removeEJBRootClassLoader() {
        URLClassLoader tmp = loader;
        loader = null;
        return tmp;
    }

    public URLClassLoader getEJBRootClassLoader() {
        return loader;
    }

    /**
     * With a loader registered, "org.x.Foo" goes to that loader while "jeus.y.Bar" still goes
     * through the normal parent-first path.
     */
    public Class loadClass(String className, boolean resolve) throws ClassNotFoundException {
        if (loader == null
                || className.startsWith("java.")
                || className.startsWith("jeus.")
                || className.startsWith("javax.")) {
            Class c = super.loadClass(className, resolve);
            if (resolve)
                resolveClass(c);

            return c;
        } else {
            Class classObj = loader.loadClass(className);
            if (resolve)
                resolveClass(classObj);
            return classObj;
        }
    }

    /**
     * Ignores any registered loader and returns null instead of throwing when the class is not
     * found.
     */
    public Class loadClassFromSuper(String className, boolean resolve) {
        try {
            return super.loadClass(className, resolve);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public URL getResource(final String name) {
        if (loader == null) {
            return super.getResource(name);
        } else {
            return this.loader.getResource(name);
        }
    }

    public URL getResourceFromSuper(String name) {
        return super.getResource(name);
    }

    public Enumeration findResources(final String name) throws IOException {
        if (loader == null) {
            return super.findResources(name);
        } else {
            // Results from this loader's own URLs come first, followed by those of the registered
            // loader.
            return new CompoundEnumeration(new Enumeration[] { super.findResources(name), loader.findResources(name) });
        }
   }

    /**
     * Always returns the shared empty array, yet loading still uses the constructor's URLs.
     */
    public URL[] getURLs() {
        return DUMMY_URL;
    }

    private URL[] originalURLs = null;

    public URL[] getOriginalURLs() {
        return originalURLs;
    }
}
