package jeus.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Names of all jeus.* system properties present at class load are collected, and each getter
 * removes the name it reads, so getMissingProperties returns those set but never read.
 */
public class JeusBootstrapPropertyValues {
	public final static String fs = System.getProperty("file.separator");
	public final static String lineSeparator = System.getProperty("line.separator");
	public final static float JAVA_VERSION = Float.parseFloat(System.getProperty("java.specification.version"));
	public final static String FILE_ENCODING = System.getProperty("file.encoding");

	/**
	 * Must stay above the static block, which fills it while this class initializes, before any
	 * getter can run.
	 */
	protected static Set jeusProperties = Collections.synchronizedSet(new HashSet());
	static {
		Properties p = System.getProperties();
		Enumeration e = p.propertyNames();
		String propertyName;
		while (e.hasMoreElements()) {
			propertyName = (String) e.nextElement();
			if (propertyName.startsWith("jeus."))
				jeusProperties.add(propertyName);
		}
	}

	public static final String CURRENT_DIRECTORY = System.getProperty("user.dir");

	public static String getSystemProperty(String propertyName, String defaultValue) {
		try {
		    jeusProperties.remove(propertyName);
			String property = System.getProperty(propertyName);
			if (property == null)
				return defaultValue;
			else
				return property;
		} catch (SecurityException ex) {
			return defaultValue;
		}
	}

	public static String getSystemProperty(String propertyName) {
		try {
		    jeusProperties.remove(propertyName);
			return System.getProperty(propertyName);
		} catch (SecurityException ex) {
			return null;
		}
	}

	public static String getSystemProperty(String propertyName,
			String defaultValueIfJeusHomeSet, String defaultValue) {
		try {
		    jeusProperties.remove(propertyName);
			String property = System.getProperty(propertyName);

			if (property != null)
				return property;

			// Reading JEUS_HOME initializes JeusBootstrapProperties if it is not yet initialized.
			if (JeusBootstrapProperties.JEUS_HOME == null)
				return defaultValue;
			else
				return defaultValueIfJeusHomeSet;
		} catch (SecurityException ex) {
			return defaultValue;
		}
	}

	/**
	 * A non-numeric value throws NumberFormatException; only SecurityException falls back to the
	 * default.
	 */
	public static int getIntSystemProperty(String propertyName, int defaultValue) {
		try {
		    jeusProperties.remove(propertyName);
			String property = System.getProperty(propertyName);
			if (property == null)
				return defaultValue;
			else
				return Integer.parseInt(property);
		} catch (SecurityException ex) {
			return defaultValue;
		}
	}

	public static int getIntSystemPropertyWithRange(String propertyName,
			int defaultValue, int minValue, int maxValue) {
		try {
		    jeusProperties.remove(propertyName);
			String property = System.getProperty(propertyName);
			if (property == null)
				return defaultValue;
			else {
				int value = Integer.parseInt(property);
				// Both bounds are inclusive; an out-of-range value throws rather than falling
				// back.
				if (value >= minValue && value <= maxValue)
					return value;
				else
					throw new RuntimeException(
							"The value of system property " + propertyName
									+ " is not in the range between "
									+ minValue + " and " + maxValue + " : "
									+ value);
			}
		} catch (SecurityException ex) {
			return defaultValue;
		}
	}

	public static int getIntSystemPropertyWithoutCatchException(
			String propertyName, int defaultValue) {
	    jeusProperties.remove(propertyName);
	    
		String property = System.getProperty(propertyName);
		if (property != null) {
			try {
				return Integer.parseInt(property);
			} catch (NumberFormatException ex) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

	public static Long getWrapperLongSystemProperty(String propertyName, long defaultValue) {
		return getWrapperLongSystemProperty(propertyName, new Long(defaultValue));
	}

	public static Long getWrapperLongSystemProperty(String propertyName, Long defaultValue) {
		Long property = getWrapperLongSystemProperty(propertyName);
		if (property == null)
			property = defaultValue;

		return property;
	}

	public static Long getWrapperLongSystemProperty(String propertyName) {
	    jeusProperties.remove(propertyName);
	    
		String property = System.getProperty(propertyName);
		// An unparseable value throws NumberFormatException here, also through the defaulted
		// overloads.
		if (property != null)
			return new Long(Long.parseLong(property));
		
		return null;
	}

	public static long getLongSystemProperty(String propertyName, long defaultValue) {
	    jeusProperties.remove(propertyName);
	    
		try {
			String property = System.getProperty(propertyName);
			if (property == null)
				return defaultValue;
			else
				return Long.parseLong(property);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public static boolean getBooleanSystemProperty(String propertyName, boolean defaultValue) {
	    jeusProperties.remove(propertyName);
		try {
			String property = System.getProperty(propertyName);
			if (property == null)
				return defaultValue;
			else
			if (defaultValue) {
				if (property.equalsIgnoreCase("false"))
					return false;
				else
					return true;
			}else {
				if (property.equalsIgnoreCase("true"))
					return true;
				else
					return false;
			}
		} catch (SecurityException ex) {
			return defaultValue;
		}
	}

	public static String getAndSetSystemProperty(String propertyName, String defaultValue) {
	    jeusProperties.remove(propertyName);
	    
		try {
			String property = System.getProperty(propertyName);
			if (property != null)
				return property;

			// Writing the default back makes later System.getProperty calls see it too.
			System.setProperty(propertyName, defaultValue);
			return defaultValue;
		} catch (SecurityException ex) {
			return defaultValue;
		}
	}

	public static String getChoiceSystemProperty(String propertyName,
			String checkValue, String defaultValue) {
	    jeusProperties.remove(propertyName);
	    
		try {
			String property = System.getProperty(propertyName);
			if (property == null)
				return defaultValue;

			// Returns checkValue in its own casing, not the text as given.
			if (property.equalsIgnoreCase(checkValue))
				return checkValue;
			else
				return defaultValue;
		} catch (SecurityException ex) {
			return defaultValue;
		}
	}

	public static String getDirectorySystemProperty(String propertyName,
			String defaultValue)
	{
	    jeusProperties.remove(propertyName);
	    
		try {
			String directory = System.getProperty(propertyName);
			if (directory == null || directory.equals(""))
				return defaultValue;

			// Strips one trailing file separator, e.g. /opt/jeus/ becomes /opt/jeus.
			int index = directory.lastIndexOf(fs) + 1;
			if (directory.length() == index) {
				directory = directory.substring(0, index - 1);
			}
			return directory;
		} catch (SecurityException ex) {
			return defaultValue;
		}
	}



	public static boolean getBooleanParamValue(String propertyName, boolean defaultValue) {
		return getBooleanSystemProperty(propertyName, defaultValue);
	}

	public static int getIntParamValue(String propertyName, int defaultValue) {
		return getIntSystemProperty(propertyName, defaultValue);
	}

	public static long getLongParamValue(String propertyName, long defaultValue) {
		return getLongSystemProperty(propertyName, defaultValue);
	}

	public static URL makeUrlFromPath(String filePath) throws MalformedURLException {
		File f = new File(filePath);
		return f.toURL();
	}



	public static Set getMissingProperties() {
		return jeusProperties;
	}

	/**
	 * Compares the parsed java.specification.version float, e.g. "1.4" gives 1.4 and "11" gives
	 * 11.0, both above 1.35.
	 */
	public static boolean isUpperJDK4(){
		return JAVA_VERSION > 1.35;
	}

	public static boolean isUpperJDK5(){
		return JAVA_VERSION > 1.45;
	}

}
