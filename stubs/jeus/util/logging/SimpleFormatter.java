// Stand-in for the application server's class of the same name, which is not part of this
// project. It holds only the member that Bootstrapper.callMainMethod sets.
package jeus.util.logging;

public class SimpleFormatter {
	/**
	 * The server's build version, set by the bootstrapper.
	 */
	public static String BUILD_VERSION;
}
