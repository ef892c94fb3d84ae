/*
 * A loopback HTTP server records the method and body of the request it receives, while the sender
 * from ACRAPostSenderFactory sends one crash report to it. The test then checks the method and
 * parses the body as JSON keyed by report field name.
 */
package com.obnovia.web.acra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ConfigurationBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class ACRAPostSenderTest {

	@Test
	public void postsTheReportAsJson() throws Exception {
		// take() blocks until the server thread has stored the request, so the assertions wait for
		// the handler.
		BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
		// Port 0 lets the system pick a free port, read back through getAddress for the formUri.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
			// A length of -1 sends the 200 with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			ACRAConfiguration config = new ConfigurationBuilder(app).setFormUri("http://"
					+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/report").build();
			CrashReportData report = new CrashReportData();
			report.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
			new ACRAPostSenderFactory().create(app, config).send(app, report);

			String request = received.take();
			assertTrue(request.startsWith("POST "));
			// Skipping the five characters of "POST " leaves only the request body.
			JSONObject json = new JSONObject(request.substring(5));
			assertEquals("java.lang.IllegalStateException: boom", json.getString("STACK_TRACE"));
		} finally {
			server.stop(0);
		}
	}
}
