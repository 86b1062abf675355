/*
 * Tests NodeList, which lists cloud drive nodes page by page through a request factory, against a
 * local server whose answers are changed per test by the volatile flags. Every successful page
 * reports a count of five: n1 and n2 on the first page with next token t1, n3 and n4 on the t1
 * page with t2, and n5 last. The t1 page can be made empty, empty once, or a 503. The tests check
 * the order of page requests, the slot each node lands in, and how empty or failed pages end as
 * errors or restarts.
 */
package de.brilaro.acd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.core.json.JSONObject;
import de.brilaro.httpclient.URLBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import std.Result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Paged node listings against a small cloud drive server on localhost (in Robolectric, as the
 * HTTP client reads the Android version when it loads).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NodeListTest {
    private HttpServer server;
    /**
     * Start token of each request in arrival order, with an empty string for the first page;
     * synchronized because the server thread appends while the test reads.
     */
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the test sets these flags and the server's thread reads them.
     */
    private volatile boolean secondPageEmpty;
    private volatile boolean secondPageEmptyOnce;
    private volatile boolean secondPageFails;
    private volatile boolean firstPageAssets;
    private Session session;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/drive/nodes", this::handle);
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/drive/";
        Endpoint endpoint = new Endpoint(new JSONObject("{\"contentUrl\":\"" + base + "\",\"customerExists\":true,\"metadataUrl\":\"" + base + "\"}"));
        session = new Session(new Service(), endpoint, "tok", false);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String node(String id, String kind) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"kind\":\"" + kind + "\"}";
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        // Takes everything after startToken= (11 characters) as the token, so that parameter must
        // come last in the query.
        String token = query == null || !query.contains("startToken=") ? "" : query.substring(query.indexOf("startToken=") + 11);
        tokens.add(token);
        String answer;
        int code = 200;
        if (token.isEmpty()) {
            answer = "{\"count\":5,\"data\":[" + node("n1", firstPageAssets ? "ASSET" : "FILE") + "," + node("n2", firstPageAssets ? "ASSET" : "FOLDER") + "],\"nextToken\":\"t1\"}";
        } else if (token.equals("t1") && secondPageFails) {
            code = 503;
            answer = "{}";
        } else if (token.equals("t1")) {
            boolean empty = secondPageEmpty || secondPageEmptyOnce;
            // Cleared on first use, so only the first t1 request of the test gets the empty page.
            secondPageEmptyOnce = false;
            answer = empty ? "{\"count\":5,\"data\":[],\"nextToken\":\"t2\"}"
                    : "{\"count\":5,\"data\":[" + node("n3", "FILE") + "," + node("n4", "FILE") + "],\"nextToken\":\"t2\"}";
        } else {
            answer = "{\"count\":5,\"data\":[" + node("n5", "FILE") + "]}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * An empty token asks for the first page, so startToken is added only for later pages.
     */
    private Result<NodeList, ACDErr> list() {
        return NodeList.create(session, token -> {
            URLBuilder url = new URLBuilder(session.getEndpoint().getMetadataUrl()).addPath("nodes");
            if (!token.isEmpty()) {
                url.addQuery("startToken", token);
            }
            return session.http().setURL(url).setMethod("GET").prepare();
        });
    }

    @Test
    public void aLaterNodeLoadsThePagesBeforeItInOrder() {
        NodeList list = list().get();
        // The size comes from the count before later pages load; getting slot 4 fetches the t1 and
        // t2 pages in order.
        assertEquals(5, list.getSize());
        assertEquals("n5", list.get(4).get().getId());
        assertEquals("[, t1, t2]", tokens.toString());
        assertTrue(list.get(0).get() instanceof File);
        assertTrue(list.get(1).get() instanceof Folder);
        assertEquals("n3", list.get(2).get().getId());
        // The earlier slots are served from pages already loaded, so no further requests are made.
        assertEquals(3, tokens.size());
    }

    @Test
    public void entriesOfOtherKindsKeepTheirPlaceInTheListing() {
        firstPageAssets = true;
        NodeList list = list().get();
        // ASSET nodes still hold slots 0 and 1, so later nodes keep their places.
        assertEquals("n2", list.get(1).get().getId());
        assertEquals("n5", list.get(4).get().getId());
    }

    @Test
    public void anEmptyPageRestartsTheListingAFewTimesThenFails() {
        secondPageEmpty = true;
        NodeList list = list().get();
        Result<Node, ACDErr> result = list.get(2);
        // Each time the t1 page comes back empty, the listing starts over from the first page,
        // until it gives up with an Other error.
        assertEquals(ACDErrorType.Other, result.getErr().getType());
        // the first page and three restarts from it
        assertEquals(4, Collections.frequency(tokens, ""));
    }

    @Test
    public void aFailedPageIsAnErrorAndARestartedListingKeepsEachPageInItsSlot() {
        secondPageFails = true;
        // A 503 on the t1 page is reported as an Http error for slot 2.
        assertEquals(ACDErrorType.Http, list().get().get(2).getErr().getType());

        secondPageFails = false;
        secondPageEmptyOnce = true;
        // The t1 page is empty once and triggers a restart, after which the pages fill their slots
        // as before.
        NodeList list = list().get();
        assertEquals("n5", list.get(4).get().getId());
        assertEquals("n3", list.get(2).get().getId());
    }
}
