package com.selvono.standin;

/** Holds the one stand-in server of the test JVM; loaded outside the Android sandboxes, so every test sees it. */
public class SharedServer {
	private static StandInServer server;

	public static synchronized StandInServer get() throws Exception {
		if (server == null) {
			server = StandInServer.start(0, 0);
		}
		return server;
	}
}
