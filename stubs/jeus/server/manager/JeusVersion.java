// Stand-in for the application server's class of the same name, which is not part of this
// project. It holds only the member that Bootstrapper.callMainMethod calls.
package jeus.server.manager;

public class JeusVersion {
	/**
	 * The Implementation-Version of the jar's manifest, or null when it has none.
	 */
	public static String getBuildVersion() {
		return JeusVersion.class.getPackage().getImplementationVersion();
	}
}
