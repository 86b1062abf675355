/*
 * Tests the photo library data source's queries over HTTP against a local server. The server
 * returns two pages of albums and two pages of media items, and answers anything else with a JSON
 * 404. Each test signs in with a fixed OAuth2 token through the authentication abstraction and
 * runs child or by-id queries through the query abstraction. It then checks both the entries and
 * the requests the handler logged.
 */
package de.brilaro.DataSourceGooglePhotos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.brilaro.googlephotos.PhotosClient;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.ds.DSAuthenticationOAuth2;
import std.datasource.abstractions.ds.DSQuery;
import std.datasource.cts.queries.Queries;
import std.datasource.cts.queries.QueryByFilterId;
import std.datasource.cts.queries.QueryByFilterIdChildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Queries of the photo library data source against a small library server on localhost (in
 * Robolectric, as the HTTP client reads the Android version when it loads).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataSourceGooglePhotosQueryTest {
    private HttpServer server;
    /**
     * Filled on the server's thread and read by the test, hence the synchronized list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private DataSourceGooglePhotos dataSource;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // Points the client at this server before the data source is created; tearDown clears it
        // again so it does not reach other tests.
        System.setProperty(PhotosClient.PROPERTY_BASE_URL, "http://localhost:" + server.getAddress().getPort() + "/");
        dataSource = new DataSourceGooglePhotos();
    }

    @After
    public void tearDown() {
        System.clearProperty(PhotosClient.PROPERTY_BASE_URL);
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        String body = read(ex.getRequestBody());
        // One log line per request holds the method, URI, body and Authorization header, separated
        // by spaces, so tests can match its start or end.
        requests.add(ex.getRequestMethod() + " " + uri + " " + body + " " + ex.getRequestHeaders().getFirst("Authorization"));
        int code = 200;
        String answer;
        // Album listing: without pageToken=p2 the server returns the first page (a1, a2) with next
        // token p2; with it, the last page (a3).
        if (uri.startsWith("/v1/albums?")) {
            answer = uri.contains("pageToken=p2") ? "{\"albums\":[{\"id\":\"a3\",\"title\":\"C\"}]}"
                    : "{\"albums\":[{\"id\":\"a1\",\"title\":\"A\"},{\"id\":\"a2\",\"title\":\"B\"}],\"nextPageToken\":\"p2\"}";
        } else if (uri.equals("/v1/mediaItems:search")) {
            // Media search reads its page token from the POST body: m2 gives the last page (i3),
            // and anything else gives the first page (i1, i2) with next token m2.
            answer = body.contains("\"pageToken\":\"m2\"") ? "{\"mediaItems\":[{\"id\":\"i3\",\"filename\":\"3.jpg\"}]}"
                    : "{\"mediaItems\":[{\"id\":\"i1\",\"filename\":\"1.jpg\"},{\"id\":\"i2\",\"filename\":\"2.jpg\"}],\"nextPageToken\":\"m2\"}";
        } else {
            code = 404;
            answer = "{\"error\":{\"code\":404,\"message\":\"no such entry\",\"status\":\"NOT_FOUND\"}}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // The length is the exact byte count, so the client sees a fixed-length body; closing the
        // stream ends the exchange.
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // InputStream.read returns -1 at the end and does not return 0 for a non-empty buffer, so
        // the loop stops only at the end of the body.
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private void signIn() {
        Result<?, DSErr> r = dataSource.execute(DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSAuthenticationOAuth2.class)
                .ifOk(auth -> auth.oauthUpdateAuthentication(null, new DSAuthenticationOAuth2.Token("tok", "Bearer"), false)));
        assertTrue(r.isOk());
    }

    private Result<List<DTO>, DSErr> query(DSQuery.Query<?> query) {
        return dataSource.execute(DataSource.IsolationLevel.Default, t -> t.getAbstraction(DSQuery.class)
                .ifOk(q -> q.withEntries(query, DS::toList)));
    }

    private Result<List<DTO>, DSErr> children(Id parent) {
        return query(Queries.getMaster(QueryByFilterIdChildren.class).create(DSQuery.ProjectionBuilder.all(), parent));
    }

    private static String names(List<DTO> dtos) {
        StringBuilder sb = new StringBuilder();
        for (DTO dto : dtos) {
            sb.append(dto.get(DTDisplayName.class).get()).append('=')
                    .append(dto.get(DTId.class).get().toPath()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void albumsOfTheRootFollowThePagesAfterTheAutoBackupAlbum() {
        signIn();
        List<DTO> albums = children(Id.createEmpty(DataSourceGooglePhotos.ID)).get();
        assertEquals(4, albums.size());
        // The auto backup album comes first and costs no request; the three albums from the two
        // pages follow, with ids as paths such as /a1.
        assertEquals(AutoBackup.makeAutoBackupAlbum().title, albums.get(0).get(DTDisplayName.class).get());
        assertTrue(names(albums), names(albums).endsWith("A=/a1 B=/a2 C=/a3"));
        assertEquals(2, requests.size());
        assertTrue(requests.get(1), requests.get(1).contains("pageToken=p2") && requests.get(1).endsWith("Bearer tok"));
    }

    @Test
    public void itemsOfAnAlbumAreSearchedPageByPage() {
        signIn();
        List<DTO> items = children(Id.create(DataSourceGooglePhotos.ID, "a1")).get();
        assertEquals("1.jpg=/a1/i1 2.jpg=/a1/i2 3.jpg=/a1/i3", names(items));
        assertEquals(2, requests.size());
        // The first search names the album and a page size of 100; the second passes m2 from the
        // first answer.
        assertTrue(requests.get(0), requests.get(0).startsWith("POST /v1/mediaItems:search {\"albumId\":\"a1\",\"pageSize\":100}"));
        assertTrue(requests.get(1), requests.get(1).contains("\"pageToken\":\"m2\""));

        // the auto backup album searches the whole library: no album id
        requests.clear();
        // The auto backup album's items come from the same two search pages: three entries.
        assertEquals(3, children(Id.create(DataSourceGooglePhotos.ID, AutoBackup.ALBUM_ID)).get().size());
        assertTrue(requests.get(0), requests.get(0).contains("{\"pageSize\":100}"));
    }

    @Test
    public void aMissingEntryGivesNoEntriesAndNoAccountIsDenied() {
        DSQuery.Query<?> byId = Queries.getMaster(QueryByFilterId.class).create(DSQuery.ProjectionBuilder.all(), Id.create(DataSourceGooglePhotos.ID, "a1", "gone"));
        // Without a sign-in the query fails as AuthenticationDenied before any request is made.
        assertEquals(DSErr.DSErrType.AuthenticationDenied, query(byId).getErr().getType());
        assertTrue(requests.isEmpty());

        signIn();
        // After sign-in, the server's 404 for the item becomes an empty result, not an error; the
        // request uses the last part of the id, gone.
        assertEquals(0, query(byId).get().size());
        assertTrue(requests.get(0), requests.get(0).startsWith("GET /v1/mediaItems/gone"));
    }
}
