/*
 * Runs the Bootstrapper in child JVMs and checks the text they print. It covers launching through
 * RootClassLoader, option parsing, the printed class path order, settings fixed at launch, error
 * reporting, and the JVM id chosen from a category. Each case builds a java command in run, reads
 * the merged output to its end, waits for the child to exit, then matches that text. LaunchProbe
 * and StandInServer are the main classes that print what the assertions look for.
 */
package jeus.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each case starts the bootstrapper in a JVM of its own, since its settings are read once per JVM.
 */
public class BootstrapperTest {
    /**
     * Both are absolute, so the file URLs built from them in the expected lists are full paths.
     */
    private static final File CLASSES = new File("target/classes").getAbsoluteFile();
    private static final File TEST_CLASSES = new File("target/test-classes").getAbsoluteFile();
    private static final String PROBE = LaunchProbe.class.getName();
    /**
     * This path is relative. ProcessBuilder is given no directory, so the child JVM resolves it
     * against the working directory it inherits from this JVM.
     */
    private static final String STAND_IN_HOME = "-Djeus.home=target/stub-home";
    private static final String STAND_IN_MAIN = "jeus.server.StandInServer";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Entry point of a child JVM: main_class category [options] [args], through the public
     * main that takes a category.
     */
    public static void main(String[] args) {
        // args[0] is the main class and args[1] the category name. Options start at index 2, and
        // the whole array is passed with that offset. For example, {StandInServer,
        // JEUS_LOCAL_NODE, -Dt.x=1, x} leaves only [x] as arguments.
        Bootstrapper.main(args[0], args[1], args, 2);
    }

    /**
     * Runs a child JVM and returns what it printed on both streams.
     */
    private static String run(String classPath, List jvmOptions, String mainClass, String[] args) throws Exception {
        List command = new ArrayList();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPath);
        command.addAll(jvmOptions);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so stack traces and error messages can be
        // matched in the same string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The stream is drained before waitFor, so a child that prints a lot cannot block on a
        // full pipe.
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        process.waitFor();
        return out.toString();
    }

    private static String bootstrap(List jvmOptions, String[] args) throws Exception {
        // The class path holds only target/classes. Any main class under test-classes must
        // therefore be reached through the bootstrapper's own class path settings, as the cases
        // below pass them.
        return run(CLASSES.getPath(), jvmOptions, Bootstrapper.class.getName(), args);
    }

    private static String url(File f) throws Exception {
        return f.toURI().toURL().toString();
    }

    /**
     * The version that the stand-in's getBuildVersion reads from its jar.
     */
    private static String standInVersion() throws Exception {
        // This is the same home directory that STAND_IN_HOME names, read from this JVM's working
        // directory.
        JarFile jar = new JarFile("target/stub-home/lib/system/jeus.jar");
        try {
            return jar.getManifest().getMainAttributes().getValue("Implementation-Version");
        } finally {
            jar.close();
        }
    }

    private File file(String path) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        // Creates an empty file after making its parent directories, so the paths in the expected
        // lists exist.
        new FileOutputStream(f).close();
        return f;
    }

    private File dir(String path) {
        File f = new File(tmp.getRoot(), path);
        f.mkdirs();
        return f;
    }

    @Test
    public void launchesMainClassThroughRootClassLoader() throws Exception {
        // A relative prepend entry resolves against the current directory when jeus.home is unset.
        String out = bootstrap(Arrays.asList(new String[] {"-Djeus.prepend.classpath=target/test-classes"}),
                new String[] {PROBE, "a", "b"});

        // The probe must be loaded by RootClassLoader, with that loader set as the thread's
        // context loader. The arguments after the main class must pass through unchanged.
        assertTrue(out, out.contains("loader: " + RootClassLoader.class.getName()));
        assertTrue(out, out.contains("context is own loader: true"));
        assertTrue(out, out.contains("arguments: [a, b]"));
    }

    @Test
    public void optionsAreReadUntilTheFirstOtherArgument() throws Exception {
        File props = file("t.properties");
        FileOutputStream fos = new FileOutputStream(props);
        // The file is written in ISO-8859-1, the encoding that Properties.load reads.
        fos.write("t.file=from file\nt.eq=from file\n".getBytes("ISO-8859-1"));
        fos.close();

        // -Dt.eq=a=b splits at the first '=' only, so its value is "a=b", and -Dt.bare gets an
        // empty value. The plain argument "x" ends the options, so -Dt.late=1 is passed on as an
        // argument and is never set as a property.
        String out = bootstrap(Arrays.asList(new String[] {"-Djeus.server.classpath=" + TEST_CLASSES}),
                new String[] {PROBE, "-Dt.eq=a=b", "-Dt.bare", "-properties=" + props, "x", "-Dt.late=1"});

        assertTrue(out, out.contains("property t.eq=a=b\n"));
        assertTrue(out, out.contains("property t.bare=\n"));
        assertTrue(out, out.contains("property t.file=from file\n"));
        assertFalse(out, out.contains("property t.late"));
        assertTrue(out, out.contains("arguments: [x, -Dt.late=1]"));
    }

    @Test
    public void classPathFollowsTheDocumentedOrder() throws Exception {
        File home = dir("home");
        File pre = dir("home/lib/system/pre");
        File jeusJar = file("home/lib/system/jeus.jar");
        File other = file("home/lib/system/other.jar");
        // bootstrap.jar, upper.JAR and notes.txt are created but are missing from the expected
        // list. So the expected list requires that the bootstrap jar, an upper-case suffix and a
        // non-archive file are all left off the class path.
        file("home/lib/system/bootstrap.jar");
        file("home/lib/system/upper.JAR");
        file("home/lib/system/notes.txt");
        File application = dir("home/lib/application");
        File appZip = file("home/lib/application/deep/x/app.zip");
        File dsJar = file("home/lib/datasource/ds.jar");
        File extra = dir("extra");
        File libJar = file("lib/e.jar");

        // With jeus.home set, the relative prepend entry "pre" is expected to resolve to
        // home/lib/system/pre. missing.jar is expected nowhere in the printed list.
        String out = bootstrap(Arrays.asList(new String[] {
                "-Djeus.home=" + home,
                "-Djeus.prepend.classpath=pre" + File.pathSeparator + "missing.jar",
                "-Djeus.server.classpath=" + TEST_CLASSES,
                "-Djeus.server.classpath.extra=" + extra,
                "-Djeus.server.lib=" + libJar.getParentFile(),
                "-Djeus.boot.printclasspath=true"}), new String[] {PROBE});

        List printed = new ArrayList();
        String[] lines = out.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("jeus classpath : "))
                printed.add(lines[i].substring("jeus classpath : ".length()));
        }
        // The JDK directory is taken as the parent of java.home, and its lib holds the tools.jar
        // entry expected after jeus.jar.
        String jdkLib = new File(System.getProperty("java.home")).getParent() + File.separator + "lib";
        // Expected order: prepend entries, then jeus.jar, tools.jar, other system jars, the
        // application directory with its nested archives, datasource jars, jeus.server.classpath,
        // the extra path, and finally the jeus.server.lib jars.
        List expected = Arrays.asList(new String[] {
                url(pre), url(jeusJar), url(new File(jdkLib, "tools.jar")), url(other),
                url(application), url(appZip), url(dsJar), url(TEST_CLASSES), url(extra), url(libJar)});
        assertEquals(out, expected, printed);
        // The prepend line must be the very first line of output, before the full class path
        // listing.
        assertTrue(out, out.startsWith("JEUS prepend classpath : " + url(pre) + "\n"));
        assertTrue(out, out.contains("arguments: []"));
    }

    @Test
    public void settingsAreReadOnceAtLaunch() throws Exception {
        File home = dir("home");
        // jeus.home arrives as a launch argument with a trailing separator, and JEUS_HOME is
        // expected without it. jeus.unread is a JVM option, and it is expected as the only missing
        // property.
        String out = bootstrap(Arrays.asList(new String[] {"-Djeus.unread=1"}),
                new String[] {PROBE, "-Djeus.home=" + home + File.separator, "-Djeus.server.classpath=" + TEST_CLASSES});

        String javaHome = System.getProperty("java.home");
        assertTrue(out, out.contains("JEUS_HOME: " + home + "\n"));
        // jeus.prepend.classpath is unset here, so PREPEND_CLASSPATH is expected to hold its
        // default of two jars.
        assertTrue(out, out.contains("PREPEND_CLASSPATH: jext_prepend.jar" + File.pathSeparator + "jext.jar\n"));
        assertTrue(out, out.contains("JDK_HOME: " + new File(javaHome).getParent() + "\n"));
        assertTrue(out, out.contains("JEUS_URL_PREFIX: file:///\n"));
        assertTrue(out, out.contains("missing: [jeus.unread]\n"));
    }

    @Test
    public void failuresAreReported() throws Exception {
        List none = new ArrayList();

        // With no arguments at all, the error message and the usage text are both expected.
        String out = bootstrap(none, new String[0]);
        assertTrue(out, out.contains("Error: It needs main class name as the first argument."));
        assertTrue(out, out.contains("usage:"));

        out = bootstrap(none, new String[] {"no.such.Main"});
        assertTrue(out, out.contains("Error: Bootstrapping Failed"));
        assertTrue(out, out.contains("wrong class name, cannot find the class no.such.Main"));

        out = bootstrap(none, new String[] {PROBE, "-Djeus.server.classpath=" + TEST_CLASSES, "fail"});
        // An exception thrown by the launched main must be the first text printed, and it must not
        // be wrapped in the bootstrapper's failure message.
        assertTrue(out, out.startsWith("java.lang.IllegalStateException: probe failure"));
        assertFalse(out, out.contains("Bootstrapping Failed"));
    }

    @Test
    public void startsTheStandInServerAsClient() throws Exception {
        String out = bootstrap(Arrays.asList(new String[] {STAND_IN_HOME}),
                new String[] {STAND_IN_MAIN, "-Dgreeting=hello", "one", "two"});

        // The whole output is compared, so -Dgreeting=hello must be taken as an option and print
        // nothing. When Bootstrapper is the entry point, the expected category is 3 and the JVM id
        // is client.
        assertEquals("arguments: [one, two]\nJEUS_CATEGORY: 3\nJVM_ID: client\nBUILD_VERSION: " + standInVersion() + "\n", out);
    }

    @Test
    public void categoryNamesTheJvmId() throws Exception {
        List options = Arrays.asList(new String[] {STAND_IN_HOME});
        // This test class has to be on the class path, because its own main is the entry point
        // here.
        String classPath = CLASSES + File.pathSeparator + TEST_CLASSES;

        // JEUS_LOCAL_NODE maps to 1, and the JVM id is expected to be the local host name.
        String out = run(classPath, options, getClass().getName(), new String[] {STAND_IN_MAIN, "JEUS_LOCAL_NODE", "-Dt.x=1", "x"});
        assertEquals("arguments: [x]\nJEUS_CATEGORY: 1\nJVM_ID: " + InetAddress.getLocalHost().getHostName()
                + "\nBUILD_VERSION: " + standInVersion() + "\n", out);

        // JEUS_NAMED_BY_ARGUMENT takes the text after the last '_' of the first argument, so
        // "a_b_c" gives the id "c".
        out = run(classPath, options, getClass().getName(), new String[] {STAND_IN_MAIN, "JEUS_NAMED_BY_ARGUMENT", "a_b_c"});
        assertTrue(out, out.contains("JEUS_CATEGORY: 2\nJVM_ID: c\n"));
    }
}
