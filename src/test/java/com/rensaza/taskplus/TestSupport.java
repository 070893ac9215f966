package com.rensaza.taskplus;

import com.rensaza.taskplus.server.ReplacementServer;

import java.net.URI;

/** Shared setup of the tests: the replacement server, in-process, where the test settings point the app. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Starts the replacement server once, on the port of the taskplus.url setting that the build passes. */
	public static ReplacementServer server() throws Exception {
		return ReplacementServer.start(URI.create(System.getProperty("taskplus.url")).getPort());
	}
}
