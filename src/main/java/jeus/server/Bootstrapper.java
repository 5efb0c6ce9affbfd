/*
 * Builds the JEUS class loader and launches a named main class through it. initClassloader gathers
 * URLs in a fixed order: prepend class path, jeus.jar and the JDK tools.jar, the remaining jars of
 * lib/system, lib/application and every jar or zip beneath it, lib/datasource jars, the server
 * class path, every jeus.server.classpath.* property, then the jars of each server lib directory.
 * The main methods consume leading -D and -properties= options into system properties and pass the
 * remaining arguments on to callMain. Before invoking the target main, callMainMethod writes the
 * category, a JVM id and the build version into static fields of loaded classes by reflection.
 */
package jeus.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusBootstrapPropertyValues;

/**
 * Bootstraps JEUS by building a RootClassLoader from the configured JEUS class paths
 * and invoking the main method of the given class through it.
 */
public class Bootstrapper {
    /**
     * Separator used to join the directory paths built under JEUS_HOME.
     */
    private static final String fileSeparator = File.separator;

    /**
     * Platform path-list separator, such as ':' or ';', used to split class path and lib path
     * strings into entries.
     */
    protected static final String clsp = File.pathSeparator;
    private static final String SET_PROPERTY_PREFIX = "-D";
    private static final String SET_PROPERTY_FILE_PREFIX = "-properties=";
    /**
     * Bare file names that the lib/system scan skips; jeus.jar is added explicitly before that
     * scan, so excluding it keeps it from being listed twice.
     */
    private static final Set EXCLUDE_SET = new HashSet();

    static {
        EXCLUDE_SET.add("jeus.jar");
        EXCLUDE_SET.add("extension.jar");
        EXCLUDE_SET.add("bootstrap.jar");
        EXCLUDE_SET.add("jext.jar");
    }

    /**
     * Returned URLs are searched in list order after the parent, so an earlier entry wins when two
     * entries hold the same class.
     */
    protected static RootClassLoader initClassloader() throws Exception {
        ArrayList urls = new ArrayList();

        String path = JeusBootstrapProperties.PREPEND_CLASSPATH;
        if (path != null) {
            addClassPath(path, urls);
        }

        // At this point the list holds only the prepended entries, so only those are reported.
        printClassPath(urls);

        if (JeusBootstrapProperties.JEUS_HOME != null) {
            String jeusHome = JeusBootstrapProperties.JEUS_HOME;
            urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(jeusHome + fileSeparator + "lib" + fileSeparator + "system" + fileSeparator + "jeus.jar"));

            // JDK tools.jar
            urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(JeusBootstrapProperties.JDK_HOME + fileSeparator + "lib" + fileSeparator + "tools.jar"));

            String dir;
            //add $JEUS_HOME/lib/system/*.jar except those in EXCLUDE_SET
            dir = jeusHome + fileSeparator + "lib" + fileSeparator + "system";
            // Runs after jeus.jar and tools.jar are added, so those two come first among the
            // JEUS_HOME entries.
            addJarFilesInDirectory(dir, urls, EXCLUDE_SET);

            //add $JEUS_HOME/lib/application/
            urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(jeusHome + fileSeparator + "lib" + fileSeparator + "application/"));

            //add $JEUS_HOME/lib/application/**
            dir = jeusHome + fileSeparator + "lib" + fileSeparator + "application";
            File f = new File(dir);
            if (f.exists()) {
                // Recurses into every subdirectory, unlike the flat scans of lib/system and
                // lib/datasource.
                makeClassPath(f, urls);
            }

            //add $JEUS_HOME/lib/datasource/*.jar
            dir = jeusHome + fileSeparator + "lib" + fileSeparator + "datasource";
            addJarFilesInDirectory(dir, urls, null);
        }

        path = JeusBootstrapProperties.SERVER_CLASSPATH;
        if (path != null) {
            addClassPath(path, urls);
        }

        Properties p = System.getProperties();

        String prefix = "jeus.server.classpath.";

        // Properties are visited in the enumeration's own order, which is not sorted by name, so
        // the relative order of several jeus.server.classpath.* entries is not fixed.
        Enumeration e = p.propertyNames();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();

            if (name.startsWith(prefix)) {
                addClassPath(System.getProperty(name), urls);
            }
        }


        path = JeusBootstrapProperties.SERVER_LIB_PATH;
        if (path != null) {
            addLibPath(path, urls);
        }

        // Copies the collected URLs into a typed array for the URLClassLoader constructor.
        URL[] srcURL = new URL[urls.size()];
        srcURL = (URL[]) urls.toArray(srcURL);
        if (JeusBootstrapProperties.PRINT_CLASSPATH) {
            for (int i = 0; i < srcURL.length; i++) {
                URL url = srcURL[i];
                System.out.println("jeus classpath : " + url);
            }
        }

        // The parent is the loader of Bootstrapper, so anything it can see is found before
        // these URLs.
        return new RootClassLoader(srcURL, classForName("jeus.server.Bootstrapper").getClassLoader());
    }

    /**
     * Adds each entry directly in dir whose text after the last dot is exactly "jar" or "zip",
     * compared case-sensitively, so "a.JAR" is skipped. Entries are not checked for being files,
     * and a missing directory adds nothing.
     */
    private static void addJarFilesInDirectory(String dir, ArrayList urls, Set excludeSet) throws MalformedURLException {
        File f = new File(dir);
        if (f.exists()) {
            String[] files = f.list();

            for (int i = 0; i < files.length; i++) {
                if (excludeSet != null && excludeSet.contains(files[i]))
                    continue;

                if (files[i].lastIndexOf('.') != -1) {
                    if (files[i].substring(files[i].lastIndexOf('.') + 1).equals("jar")
                            || files[i].substring(files[i].lastIndexOf('.') + 1).equals("zip")) {
                        urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(dir + fileSeparator + files[i]));
                    }
                }
            }
        }
    }

    /**
     * Prints only the entries whose stream can be opened; an IOException just skips the entry, and
     * the stream is closed in finally.
     */
    private static void printClassPath(ArrayList urls) {
        for (int i = 0; i < urls.size(); i++) {
            URL url = (URL) urls.get(i);
            InputStream is = null;
            try {
                URLConnection urlConnection = url.openConnection();
                is = urlConnection.getInputStream();
                System.out.println("JEUS prepend classpath : " + url);
            } catch (IOException e) {
            } finally {
                if (is != null) try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Splits path on the separator and hands each entry to addUrl; for example "a.jar:classes" on
     * Unix yields "a.jar" and then "classes", and a trailing separator ends the loop without an
     * empty last entry.
     */
    private static void addClassPath(String path, ArrayList urls) throws MalformedURLException {
        int idx;
        while (true) {
            if ((idx = path.indexOf(clsp)) == -1) {
                File file = new File(path);
                addUrl(file, urls, path);
                return;
            }

            String entry = path.substring(0, idx);
            File file = new File(entry);
            addUrl(file, urls, entry);

            if (idx + 1 == path.length())
                break;
            path = path.substring(idx + 1);
        }
    }

    /**
     * Same splitting as addClassPath, but each entry names a directory whose jar and zip files are
     * added, not the entry itself.
     */
    private static void addLibPath(String path, ArrayList urls) throws MalformedURLException {
        int idx;
        while (true) {
            if ((idx = path.indexOf(clsp)) == -1) {
                addJarFilesInDirectory(path, urls, null);
                return;
            }

            String dir = path.substring(0, idx);
            addJarFilesInDirectory(dir, urls, null);

            if (idx + 1 == path.length())
                break;
            path = path.substring(idx + 1);
        }
    }

    /**
     * A relative entry is resolved against JEUS_HOME/lib/system, or the current directory if
     * JEUS_HOME is unset; for example "ext/x.jar" with JEUS_HOME "/opt/jeus" becomes
     * "/opt/jeus/lib/system/ext/x.jar". An absolute entry is used as given. Entries that do not
     * exist are dropped.
     */
    private static void addUrl(File file, ArrayList urls, String path) throws MalformedURLException {
        String url;
        if (file.isAbsolute()) {
            url = path;
        } else {
            String absolutePath;

            if (JeusBootstrapProperties.JEUS_HOME != null)
                absolutePath = JeusBootstrapProperties.JEUS_HOME + fileSeparator + "lib" + fileSeparator + "system" + fileSeparator + path;
            else
                absolutePath = JeusBootstrapPropertyValues.CURRENT_DIRECTORY + fileSeparator + path;
            url = absolutePath;
            file = new File(absolutePath);
        }

        if (file.exists()) {
            // URLClassLoader treats a URL ending in '/' as a directory and any other URL as a jar,
            // so directories need the trailing slash.
            if (file.isDirectory())
                url += "/";

            urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(url));
        }
    }

    /**
     * Depth-first walk adding every jar or zip file under f, in the order listFiles returns
     * entries.
     */
    private static void makeClassPath(File f, ArrayList urls) throws Exception {
        File[] files = f.listFiles();

        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                if (files[i].getName().lastIndexOf('.') != -1) {
                    if (files[i].getName().substring(files[i].getName().lastIndexOf('.') + 1).equals("jar")
                            || files[i].getName().substring(files[i].getName().lastIndexOf('.') + 1).equals("zip"))
                        urls.add(JeusBootstrapPropertyValues.makeUrlFromPath(files[i].getAbsolutePath()));
                }
            } else if (files[i].isDirectory())
                makeClassPath(files[i], urls);
        }
    }

    // invokes main(String[]) of the given class with that class's loader set as the thread context classloader.
    protected static void callMainMethod(URLClassLoader bootstrapLoader, String category, String className, String[] args) throws Exception {
        // Names the current thread after the class being launched.
        Thread.currentThread().setName(className);

        if (category != null) {
            // loadClassFromSuper bypasses any registered EJB loader and returns null instead of
            // throwing when the class is absent.
            Class propertyValueClass = ((RootClassLoader) bootstrapLoader).loadClassFromSuper("jeus.util.properties.JeusPropertyValues", false);

            Thread thread = Thread.currentThread();
            ClassLoader loader = thread.getContextClassLoader();

            String jvmID;

            if (propertyValueClass != null) {
                Field field = propertyValueClass.getField("JEUS_CATEGORY");
                // category names a static int field; main(String[]) passes "JEUS_CLIENT", so that
                // field's value is copied into JEUS_CATEGORY.
                int categoryInt = propertyValueClass.getField(category).getInt(null);
                field.setInt(null, categoryInt);

                // Static initializers triggered by the reflective reads below then run with the
                // bootstrap loader as context loader; the previous loader is restored after the
                // build version is set.
                thread.setContextClassLoader(bootstrapLoader);

                if (categoryInt == 1) {
                    Class virtualDNSClass = ((RootClassLoader) bootstrapLoader).loadClassFromSuper("jeus.util.VirtualDNS", false);
                    jvmID = (String) virtualDNSClass.getField("LOCAL_VIRTUALNAME").get(null);
                } else if (categoryInt == 2) {
                    // The JVM id is the text after the last '_' of the first argument, e.g.
                    // "node_server1" gives "server1"; with no '_', lastIndexOf returns -1 and the
                    // whole argument is used.
                    jvmID = args[0].substring(args[0].lastIndexOf('_') + 1);
                } else {
                    jvmID = "client";
                }
            } else {
                jvmID = "client";
            }

            // JVM_ID is written only when the logging class is on the class path.
            Class loggerClass = ((RootClassLoader) bootstrapLoader).loadClassFromSuper("jeus.util.logging.JeusLogRecord", false);

            if (loggerClass != null) {
                Field jvmIdField = loggerClass.getField("JVM_ID");
                jvmIdField.set(null, jvmID);
            }

            Class jeusVersionClass = ((RootClassLoader) bootstrapLoader).loadClassFromSuper("jeus.server.manager.JeusVersion", false);
            if (jeusVersionClass != null) {
                // A null parameter-type array selects the no-argument static getBuildVersion, and
                // the null receiver fits a static call.
                String bVersion = (String) jeusVersionClass.getMethod("getBuildVersion", null).invoke(null, null);
                Class simpleFormatterClass = ((RootClassLoader) bootstrapLoader).loadClassFromSuper("jeus.util.logging.SimpleFormatter", false);
                Field buildVersionField = simpleFormatterClass.getField("BUILD_VERSION");
                buildVersionField.set(null, bVersion);
            }

            thread.setContextClassLoader(loader);
        }

        // A null result means the class is absent, so it is reported as a RuntimeException.
        Class cl = ((RootClassLoader) bootstrapLoader).loadClassFromSuper(className, false);

        if (cl == null)
            throw new RuntimeException("wrong class name, cannot find the class " + className);

        // The context loader becomes the class's defining loader, which is the parent rather than
        // the bootstrap loader when the parent can already see the class.
        Thread.currentThread().setContextClassLoader(cl.getClassLoader());

        Class[] argTypes = {String[].class};

        // invoke main method.
        Method m = cl.getDeclaredMethod("main", argTypes);
        // Wrapping args in an Object[] makes the whole array the single String[] parameter instead
        // of spreading it as separate arguments.
        m.invoke(null, new Object[]{args});
    }

    /**
     * args[0] is the main class; option parsing starts at index 1, and the launch uses the
     * JEUS_CLIENT category.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("Error: It needs main class name as the first argument.");
            usage(System.err);
            return;
        }

        main(args[0], "JEUS_CLIENT", args, 1);
    }

    /**
     * Options are read from index until the first argument that is neither -D nor -properties=;
     * that argument and all after it go to the target main. For example
     * ["app.Main","-Dx=1","foo","-Dy=2"] sets x to "1" and passes ["foo","-Dy=2"].
     */
    public static void main(String mainClass, String category, String[] args, int index) {
        for (; index < args.length; index++) {
            String arg = args[index];

            if (arg.startsWith(SET_PROPERTY_PREFIX)) {
                // The first '=' separates key and value, so "-Da=b=c" sets a to "b=c", and
                // "-Dflag" sets flag to "".
                int endIndex = arg.indexOf('=');
                String key;
                String value;

                if (endIndex >= 0) {
                    key = arg.substring(SET_PROPERTY_PREFIX.length(), endIndex);
                    value = arg.substring(endIndex + 1);
                } else {
                    key = arg.substring(SET_PROPERTY_PREFIX.length());
                    value = "";
                }

                System.setProperty(key, value);
            } else if (arg.startsWith(SET_PROPERTY_FILE_PREFIX)) {
                try (FileInputStream fis = new FileInputStream(arg.substring(SET_PROPERTY_FILE_PREFIX.length()))) {
                    Properties prev = System.getProperties();
                    Properties p = new Properties();
                    p.load(fis);
                    // Properties already set overwrite same-named ones from the file, so -D
                    // options and JVM settings win over the file.
                    p.putAll(prev);
                    System.setProperties(p);
                } catch (IOException e) {
                    // A file that cannot be read aborts startup before any class loader is built.
                    throw new RuntimeException(e);
                }
            } else {
                break;
            }
        }

        // Is empty when every argument after the class name was an option.
        String[] innerArgs = new String[args.length - index];
        System.arraycopy(args, index, innerArgs, 0, innerArgs.length);

        callMain(category, mainClass, innerArgs);
    }

    /**
     * Errors are reported on stderr and not rethrown. An InvocationTargetException prints the
     * stack trace of the exception thrown by the target main itself.
     */
    protected static void callMain(String nodeCategory, String mainClass, String[] args) {
        try {
            URLClassLoader bootstrapLoader = initClassloader();

            callMainMethod(bootstrapLoader, nodeCategory, mainClass, args);
        } catch (ClassNotFoundException ex) {
            System.err.println("Error: Could not load the main class " + mainClass);
        } catch (InvocationTargetException ex) {
            ex.getTargetException().printStackTrace();
        } catch (Throwable t) {
            System.err.println("Error: Bootstrapping Failed");
            t.printStackTrace();
        }
    }

    protected static void usage(PrintStream out) {
        out.println("usage:");
        out.println("  java -classpath ${JEUS_HOME}/lib/system/bootstrap.jar -Djeus.home=${JEUS_HOME} jeus.server.Bootstrapper main_class_name [options] [arg0 arg1...]");
        out.println();
        out.println("  options:");
        out.println("   -Dkey=value                    set system property with key=value");
        out.println("   -properties=file_path          set system properties file");
    }

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so callers need no
     * checked handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
