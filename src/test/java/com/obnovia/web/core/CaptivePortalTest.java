/*
 * CaptivePortalMicrosoft's probe URI is overridden to point at loopback. The portal counts as open
 * only when the served text matches, and counts as closed for another page, for a stopped server
 * and for a server that accepts but never answers.
 */
package com.obnovia.web.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;

/**
 * The captive-portal probe against a loopback server in place of the Microsoft address.
 */
public class CaptivePortalTest {

	private static boolean probe(String body, int port) {
		// The probe is called in the order OpenVpnService.releaseHold uses: dryRunAsync, then
		// isPortalOpen.
		CaptivePortalBase probe = new CaptivePortalMicrosoft() {
			@Override
			protected URI getProbeUri() {
				return URI.create("http://" + OpenVpnServiceTest.HOST + ":" + port + "/ncsi.txt");
			}
		};
		probe.dryRunAsync();
		return probe.isPortalOpen();
	}

	@Test
	public void portalIsOpenOnlyWhenTheProbeGetsTheExpectedText() throws Exception {
		// A one-element array lets the handler lambda, which needs an effectively final local,
		// serve the body the test changes later.
		String[] body = { "Microsoft NCSI" };
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/ncsi.txt", exchange -> {
			byte[] bytes = body[0].getBytes();
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		try {
			assertTrue(probe(body[0], port));
			body[0] = "<html>Sign in to the hotel network</html>";
			assertFalse(probe(body[0], port));
		} finally {
			server.stop(0);
		}
		// After stop(0) nothing listens on the port, and a failed connection must count as closed.
		assertFalse(probe("", port));
	}

	@Test(timeout = 20000)
	public void portalThatNeverAnswersCountsAsClosed() throws Exception {
		// A backlog of 1 with no accept leaves the connection unanswered; the 20000 ms test
		// timeout means the probe must give up by itself before that.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertFalse(probe("", silent.getLocalPort()));
		}
	}
}
