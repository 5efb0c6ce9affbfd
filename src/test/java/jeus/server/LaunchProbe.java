/*
 * Serves as the main class launched by BootstrapperTest and prints lines for it to match. It
 * prints its own loader and whether that loader is also the context loader, its arguments, every
 * system property starting with "t.", and the settings JeusBootstrapProperties fixed at launch.
 */
package jeus.server;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import jeus.util.JeusBootstrapProperties;

/**
 * Main class launched by BootstrapperTest: prints what it was handed, or throws when its first
 * argument is "fail".
 */
public class LaunchProbe {
    public static void main(String[] args) {
        // Throws before printing anything, so the test can require the exception to be the first
        // output.
        if (args.length > 0 && args[0].equals("fail"))
            throw new IllegalStateException("probe failure");

        ClassLoader own = LaunchProbe.class.getClassLoader();
        System.out.println("loader: " + own.getClass().getName());
        System.out.println("context is own loader: " + (Thread.currentThread().getContextClassLoader() == own));
        System.out.println("arguments: " + Arrays.asList(args));

        // Copying the properties into a TreeMap prints them sorted by key, which gives a stable
        // order.
        Iterator it = new TreeMap(System.getProperties()).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (((String) entry.getKey()).startsWith("t."))
                System.out.println("property " + entry.getKey() + "=" + entry.getValue());
        }

        System.out.println("JEUS_HOME: " + JeusBootstrapProperties.JEUS_HOME);
        System.out.println("PREPEND_CLASSPATH: " + JeusBootstrapProperties.PREPEND_CLASSPATH);
        System.out.println("JDK_HOME: " + JeusBootstrapProperties.JDK_HOME);
        System.out.println("JEUS_URL_PREFIX: " + JeusBootstrapProperties.JEUS_URL_PREFIX);
        // A TreeSet sorts the names, so the printed set can be matched exactly.
        System.out.println("missing: " + new TreeSet(JeusBootstrapProperties.getMissingProperties()));
    }
}
