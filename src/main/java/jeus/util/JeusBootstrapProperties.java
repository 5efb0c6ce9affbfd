package jeus.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Properties file: trailing separator is stripped, and an unset or empty jeus.home leaves
 * JEUS_HOME null, which the three-argument getSystemProperty checks.
 */
public class JeusBootstrapProperties extends JeusBootstrapPropertyValues {
	public final static String JEUS_SERVER_CLASSPATH_PROPERTY = "jeus.server.classpath";

	public static final String JEUS_HOME = getDirectorySystemProperty("jeus.home", null);

	public static final String SERVER_CLASSPATH = getSystemProperty(JEUS_SERVER_CLASSPATH_PROPERTY);
	public static final String SERVER_LIB_PATH = getSystemProperty("jeus.server.lib");
	public static final String PREPEND_CLASSPATH = getSystemProperty("jeus.prepend.classpath", "jext_prepend.jar" + File.pathSeparator + "jext.jar");

	public static String JEUS_URL_PREFIX;
	static {
		// With no explicit prefix, the prefix comes from the protocol and authority of the raw
		// jeus.home (or ".") as a file URL; the os.name branch runs only when that conversion
		// throws.
		String urlPrefix = getSystemProperty("jeus.file.urlprefix", null);
		if (urlPrefix == null) {
			URL url = null;
			try {
				String path = getSystemProperty("jeus.home");
				if (path == null) {
					path = ".";
				}
                File file = new File(path);
				if (file != null) {
					url = file.toURL();
				}
			} catch (MalformedURLException e) {
				// ignore
			}
			if (url == null) {
				String property = System.getProperty("os.name");
				if (property != null && (property.startsWith("Windows") || property.equalsIgnoreCase("windows")))
					JEUS_URL_PREFIX = "file:///";
				else
					JEUS_URL_PREFIX = "file://localhost/";
			} else
				JEUS_URL_PREFIX = url.getProtocol() + "://" + url.getAuthority() + "/";
		} else
			JEUS_URL_PREFIX = urlPrefix;
	}

	public static final boolean PRINT_CLASSPATH = getBooleanSystemProperty("jeus.boot.printclasspath", false);

	public static final String JDK_HOME;

	static {
		String jdkHome = getSystemProperty("jeus.jdk.home", null);
		if (jdkHome == null) {
			String jrePath = System.getProperty("java.home");
			// Drops the last path component of java.home, e.g. /opt/jdk/jre becomes /opt/jdk.
			jdkHome = jrePath.substring(0, jrePath.lastIndexOf(File.separatorChar));
		}
		JDK_HOME = jdkHome;
	}
}
