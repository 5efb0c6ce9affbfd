// Stand-in for the application server's class of the same name, which is not part of this
// project. It holds only the members that Bootstrapper.callMainMethod uses.
package jeus.util.properties;

/**
 * Category values that the bootstrapper looks up by name and writes into JEUS_CATEGORY.
 */
public class JeusPropertyValues {
	/**
	 * A JVM named by this machine's virtual name.
	 */
	public static final int JEUS_LOCAL_NODE = 1;

	/**
	 * A JVM named by the text after the last '_' of its first argument.
	 */
	public static final int JEUS_NAMED_BY_ARGUMENT = 2;

	/**
	 * A client JVM, named "client".
	 */
	public static final int JEUS_CLIENT = 3;

	public static int JEUS_CATEGORY;
}
