/*
 * Runs the HTTP request builder against an in-process JDK HttpServer on a free loopback port. The
 * server has three endpoints: one echoes the request, one answers 404 with a JSON body, and one
 * stalls for three seconds. The tests check that JSON and form bodies arrive with the right method
 * and content type. They also check that an HTTP error status still yields an ok result while an
 * unreachable server yields an Io error, and that a forced timeout ends a slow request as a
 * Timeout error.
 */
package de.brilaro.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpServer;

import std.Result;

/**
 * Robolectric, because the builder reads the Android SDK level when it loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HTTPRequestBuilderTest {
	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers with method, content type and body of the request
		server.createContext("/echo", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = ex.getRequestBody()) {
				in.transferTo(body);
			}
			// The echo is the method, the Content-Type header and the body joined by spaces, so
			// tests can check all three with startsWith and contains.
			byte[] out = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8"))
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("X-Echo", "yes");
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.createContext("/missing", ex -> {
			byte[] out = "{\"error\":404}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(404, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.createContext("/slow", ex -> {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// A length of -1 sends the 204 status with no response body.
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void jsonAndFormBodiesReachTheServerAndTheAnswerComesBack() {
		Result<HTTPResponse<String>, HTTPErr> r = HTTPRequestBuilder.postJSON(base + "/echo", "{\"a\":1}");
		assertTrue(r.isOk());
		assertEquals(200, r.get().getCode());
		assertEquals("yes", r.get().getResponseHeaders().get("X-Echo").get(0));
		// The echoed text is passed as the assertion message, so a failure shows what the server
		// actually received.
		assertTrue(r.get().getResponseContent().get(), r.get().getResponseContent().get().startsWith("POST application/json"));
		assertTrue(r.get().getResponseContent().get().contains("{\"a\":1}"));

		Map<String, String> form = new LinkedHashMap<>();
		form.put("name", "a b");
		form.put("x", "1&2");
		String echoed = HTTPRequestBuilder.postForm(base + "/echo", form).get().getResponseContent().get();
		// Form encoding turns the space into + and & into %26, and the LinkedHashMap keeps name
		// before x in the body.
		assertTrue(echoed, echoed.contains("name=a+b&x=1%262"));
	}

	@Test
	public void errorStatusIsAResponseButNoServerIsAnError() {
		Result<HTTPResponse<String>, HTTPErr> r = HTTPRequestBuilder.getJSON(base + "/missing");
		assertTrue(r.isOk());
		assertEquals(404, r.get().getCode());
		assertTrue(r.get().getResponseContent().get().contains("404"));

		int port = server.getAddress().getPort();
		// Stopping the server closes the port, so a request to the same address now fails to
		// connect instead of getting a status.
		server.stop(0);
		Result<HTTPResponse<String>, HTTPErr> down = HTTPRequestBuilder.getJSON("http://127.0.0.1:" + port + "/echo");
		assertTrue(down.hasErr());
		assertEquals(HTTPErr.HTTPErrType.Io, down.getErr().getType());
	}

	@Test
	public void forcedTimeoutEndsASlowRequest() {
		HTTPRequest req = new HTTPRequestBuilder().setURL(base + "/slow").setMethod(Method.GET)
				.setConnectionTimeout(200, TimeUnit.MILLISECONDS).setReadWriteTimeout(200, TimeUnit.MILLISECONDS)
				.setForceTimeout(true).prepare();
		long start = System.currentTimeMillis();
		Result<HTTPResponse<String>, HTTPErr> r = HTTPRequestBuilder.asText(req);
		assertTrue(r.hasErr());
		assertEquals(HTTPErr.HTTPErrType.Timeout, r.getErr().getType());
		// The server stalls for 3000 ms, so finishing in under 2500 ms shows the 200 ms timeouts
		// cut the request short.
		assertTrue(System.currentTimeMillis() - start < 2500);
	}
}
