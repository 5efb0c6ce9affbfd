// Stand-in for the application server's class of the same name, which is not part of this
// project. It holds only the member that Bootstrapper.callMainMethod sets.
package jeus.util.logging;

public class JeusLogRecord {
	/**
	 * The id of this JVM, set by the bootstrapper.
	 */
	public static String JVM_ID;
}
