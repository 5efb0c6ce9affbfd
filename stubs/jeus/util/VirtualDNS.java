// Stand-in for the application server's class of the same name, which is not part of this
// project. It holds only the member that Bootstrapper.callMainMethod uses.
package jeus.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The name of this machine, taken from its host name.
 */
public class VirtualDNS {
	public static final String LOCAL_VIRTUALNAME;

	static {
		try {
			LOCAL_VIRTUALNAME = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
