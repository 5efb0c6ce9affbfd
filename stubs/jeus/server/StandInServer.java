// Stand-in for the main class that the application server's jar would start. It only prints
// what the bootstrapper handed it.
package jeus.server;

import java.util.Arrays;

import jeus.util.logging.JeusLogRecord;
import jeus.util.logging.SimpleFormatter;
import jeus.util.properties.JeusPropertyValues;

public class StandInServer {
	public static void main(String[] args) {
		System.out.println("arguments: " + Arrays.asList(args));
		System.out.println("JEUS_CATEGORY: " + JeusPropertyValues.JEUS_CATEGORY);
		System.out.println("JVM_ID: " + JeusLogRecord.JVM_ID);
		System.out.println("BUILD_VERSION: " + SimpleFormatter.BUILD_VERSION);
	}
}
