/*
 * Holds format templates for messages about connecting to a web socket endpoint, meant to be
 * filled with String.format.
 */
package com.garletia.agent.ws.messages;

public class WSMessages {

	/**
	 * Takes the address first and the attempt count second.
	 */
	public final static String CONNECTION_FAILED = "Connection to the web socket client at %s has failed after %d attempts";
	/**
	 * Takes the attempt number first and the address second, as do the templates below.
	 */
	public final static String CONNECTION_ATTEMPT_FAILED = "Connection attempt nro. %d to the web socket client at %s...";
	public final static String CONNECTION_REFUSED = "Failed attempt to connect nro. %d to the web socket client at %s: Connection refused.";
	public final static String CONNECTION_TIMEOUT = "Failed attempt to connect nro. %d to the web socket client at %s: The server is not responding. This could be happening because the server is not started or the port number is wrong.";
	/**
	 * The third argument carries the failure's own detail text.
	 */
	public static final String CONNECTION_FAILED_DETAIL = "Failed attempt to connect nro. %d to the web socket client at %s: %s";
}
