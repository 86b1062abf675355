package de.brilaro.cewe.cmp2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.brilaro.cewe.cmp2.account.session.CMPLoginWithPassword;
import de.brilaro.core.json.JSONArray;
import de.brilaro.core.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the photo cloud (the service can't be had): a small service on localhost with its
 * own data in memory, for the client's tests and the app (its setting PHOTOWORLD_CMP_API_URL_OVERRIDE
 * points at {@link #url()}): password login, projects with lock hints and files (multipart upload,
 * download, delete), creating, changing and deleting projects and their previews, registration,
 * photo events with their photos, photo uploads into a project and the search by MD5, the trading
 * partners served. Everything but the login, the registration and the trading partners needs the
 * session's cldId.
 */
public final class FakeCloud implements AutoCloseable {
    public static final String PASSWORD = "secret";
    public static final String CLD_ID = "cld-1";

    private final HttpServer server;
    /** project id -> project JSON (lockHint / lockId set while locked) */
    public final Map<String, JSONObject> projects = new LinkedHashMap<>();
    /** project id -> file id -> file JSON ("id", "title", "filesize") */
    public final Map<String, Map<String, JSONObject>> files = new LinkedHashMap<>();
    /** file or photo id -> content */
    public final Map<String, byte[]> contents = new LinkedHashMap<>();
    /** login -> password of the registered users */
    public final Map<String, String> users = new LinkedHashMap<>();
    /** photo id -> photo JSON; photo event id -> event JSON and the ids of its photos */
    public final Map<String, JSONObject> photos = new LinkedHashMap<>();
    public final Map<String, JSONObject> events = new LinkedHashMap<>();
    /** upload id -> file name of the photo uploads announced */
    private final Map<String, String> uploads = new LinkedHashMap<>();
    private final Map<String, List<String>> eventPhotos = new LinkedHashMap<>();
    /** the ids of the trading partners (key accounts) served: those of the order server's stand-in */
    public final List<Integer> tradingPartners = new ArrayList<>(java.util.Arrays.asList(1000, 1001, 1002, 1003));
    /** "METHOD path" of each request */
    public final List<String> requests = new ArrayList<>();
    private int next = 1;

    public FakeCloud() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        users.put("me@example.org", PASSWORD);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** An API for this service, with a client of the given device name, not logged in. */
    public API api(String device) {
        API api = new API("key", "4.2.6");
        api.setClient(new Client("key", "Android MPS", CWVersion.parse("4.2.6-20190321-c7ec1-phone"), device, 1));
        api.overrideServiceUrl(url());
        return api;
    }

    /** An API for this service, logged in with the password. */
    public API loggedIn(String device) {
        API api = api(device);
        api.setSession(api.account.session.post(new CMPLoginWithPassword("me@example.org", device, PASSWORD, true)).get());
        return api;
    }

    public synchronized JSONObject addProject(String id) {
        JSONObject p = new JSONObject();
        p.put("id", id);
        p.put("title", "Book " + id);
        p.put("productDescription", "book");
        p.put("clientVersion", "4.2.6");
        p.put("orderTxtToken", "");
        p.put("tradingPartnerId", 1);
        p.put("clientId", 1);
        p.put("articleId", 2);
        p.put("articleGroupId", 3);
        p.put("tsCreated", 1000L);
        p.put("tsContentChanged", 1000L);
        p.put("storageUsedInBytes", 0L);
        p.put("detailPreviewAvailable", false);
        projects.put(id, p);
        files.put(id, new LinkedHashMap<>());
        return p;
    }

    /**
     * Adds a photo (its content: JPEG data of the given size) to the photo event, which is made if
     * it is new (to none for a null event).
     */
    public synchronized JSONObject addPhoto(String event, String name, int width, int height, byte[] jpeg) {
        String id = "ph" + next++;
        JSONObject photo = new JSONObject().put("id", id).put("name", name).put("originalFilename", name)
                .put("width", width).put("height", height).put("timestamp", 1000L).put("mimeType", "image/jpeg")
                .put("filesize", jpeg.length).put("md5Hash", md5(jpeg));
        photos.put(id, photo);
        contents.put(id, jpeg);
        if (event == null) {
            return photo;
        }
        eventPhotos.computeIfAbsent(event, e -> new ArrayList<>()).add(id);
        events.put(event, new JSONObject().put("id", event).put("name", event).put("type", "EVENT")
                .put("photoCount", eventPhotos.get(event).size()).put("tsCreated", 1000L).put("linked", false)
                .put("coverPhotoId", eventPhotos.get(event).get(0)));
        return photo;
    }

    private static JSONObject session(String login) {
        JSONObject s = new JSONObject();
        s.put("session", new JSONObject().put("cldId", CLD_ID).put("validUntil", Long.MAX_VALUE));
        s.put("user", new JSONObject().put("login", login));
        s.put("refreshToken", new JSONObject().put("id", "rt-1"));
        return s;
    }

    /** The content of the project's file with this title, or null. */
    public synchronized byte[] content(String projectId, String title) {
        for (JSONObject f : files.get(projectId).values()) {
            if (f.getString("title").equals(title)) {
                return contents.get(f.getString("id"));
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        requests.add(method + " " + path);
        byte[] body = readAll(ex.getRequestBody());
        String[] seg = path.split("/");
        try {
            if (path.equals("account/session") && method.equals("POST")) {
                JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (!login.optString("password", "").equals(users.get(login.optString("login", null)))) {
                    send(ex, 400, new JSONObject().put("code", 101));
                    return;
                }
                send(ex, 200, session(login.getString("login")));
                return;
            }
            if (path.equals("account/user") && method.equals("POST")) {
                JSONObject user = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (users.putIfAbsent(user.getString("login"), user.getString("password")) != null) {
                    send(ex, 400, new JSONObject().put("code", 104));
                    return;
                }
                send(ex, 200, session(user.getString("login")));
                return;
            }
            if (path.equals("tradingPartners") && method.equals("GET")) {
                JSONArray partners = new JSONArray();
                for (int id : tradingPartners) {
                    partners.put(new JSONObject().put("id", id));
                }
                send(ex, 200, new JSONObject().put("tradingPartners", partners));
                return;
            }
            if (!CLD_ID.equals(ex.getRequestHeaders().getFirst("cldId"))) {
                send(ex, 401, null);
                return;
            }
            if (seg[0].equals("projects")) {
                if (seg.length == 1 && method.equals("POST")) {
                    JSONObject created = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    JSONObject np = addProject("project-" + next++);
                    for (String key : new String[]{"title", "productDescription", "tradingPartnerId", "articleId", "articleGroupId",
                            "orderTxtToken", "clientMetaInfo", "lockHint"}) {
                        if (created.has(key)) {
                            np.put(key, created.get(key));
                        }
                    }
                    if (np.has("lockHint")) {
                        np.put("lockId", "lock-" + next++);
                    }
                    send(ex, 200, np);
                    return;
                }
                if (seg.length == 1) {
                    send(ex, 200, new JSONObject().put("projects", new JSONArray(new ArrayList<>(projects.values()))));
                    return;
                }
                JSONObject p = projects.get(seg[1]);
                if (p == null) {
                    send(ex, 404, null);
                    return;
                }
                String sub = seg.length > 2 ? seg[2] : "";
                String lockId = ex.getRequestHeaders().getFirst("lockId");
                if (sub.isEmpty() && method.equals("GET")) {
                    send(ex, 200, p);
                } else if (sub.isEmpty() && method.equals("PUT")) {
                    if (!checkLock(ex, p, lockId)) return;
                    JSONObject update = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    for (String key : new String[]{"title", "productDescription", "clientMetaInfo", "uploadPercent"}) {
                        if (update.has(key)) {
                            p.put(key, update.get(key));
                        }
                    }
                    p.put("tsContentChanged", System.currentTimeMillis());
                    send(ex, 200, p);
                } else if (sub.isEmpty() && method.equals("DELETE")) {
                    if (!checkLock(ex, p, lockId)) return;
                    for (String id : files.remove(seg[1]).keySet()) {
                        contents.remove(id);
                    }
                    projects.remove(seg[1]);
                    send(ex, 204, null);
                } else if (sub.equals("photos")) {
                    // the photos the project uses: connected and disconnected by their ids
                    JSONArray connected = p.has("photoIds") ? p.getJSONArray("photoIds") : new JSONArray();
                    if (method.equals("GET")) {
                        List<JSONObject> list = new ArrayList<>();
                        for (int i = 0; i < connected.length(); i++) {
                            list.add(photos.get(connected.getString(i)));
                        }
                        send(ex, 200, new JSONObject().put("photos", new JSONArray(list)));
                        return;
                    }
                    if (!checkLock(ex, p, lockId)) return;
                    if (method.equals("POST")) {
                        JSONArray ids = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("photoIds");
                        for (int i = 0; i < ids.length(); i++) {
                            connected.put(ids.getString(i));
                        }
                    } else {
                        String query = ex.getRequestURI().getQuery();
                        List<String> gone = java.util.Arrays.asList(query.substring(query.indexOf("ids=") + 4).split(","));
                        JSONArray kept = new JSONArray();
                        for (int i = 0; i < connected.length(); i++) {
                            if (!gone.contains(connected.getString(i))) {
                                kept.put(connected.getString(i));
                            }
                        }
                        connected = kept;
                    }
                    p.put("photoIds", connected);
                    send(ex, 204, null);
                } else if (sub.equals("previews") && method.equals("POST")) {
                    String id = "pv" + next++;
                    contents.put(id, multipart(ex.getRequestHeaders().getFirst("Content-Type"), body).get("preview"));
                    p.put("previewId", id);
                    send(ex, 200, new JSONObject().put("id", id).put("mimeType", "image/jpeg"));
                } else if (sub.equals("previews") && seg.length == 3 && method.equals("GET")) {
                    // the project's preview: the one uploaded last
                    JSONArray previews = new JSONArray();
                    if (p.has("previewId")) {
                        previews.put(new JSONObject().put("id", p.getString("previewId")).put("type", "preview").put("mimeType", "image/jpeg"));
                    }
                    send(ex, 200, new JSONObject().put("previews", previews));
                } else if (sub.equals("previews") && seg.length == 5 && contents.containsKey(seg[3])) {
                    byte[] data = contents.get(seg[3]);
                    ex.sendResponseHeaders(200, data.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(data);
                    }
                } else if (sub.equals("lockHint") && method.equals("POST")) {
                    p.put("lockHint", new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("lockHint"));
                    p.put("lockId", "lock-" + next++);
                    send(ex, 200, p);
                } else if (sub.equals("lockHint") && method.equals("DELETE")) {
                    if (!checkLock(ex, p, lockId)) return;
                    p.remove("lockHint");
                    p.remove("lockId");
                    send(ex, 204, null);
                } else if (sub.equals("files")) {
                    handleFiles(ex, method, seg, body, p, lockId);
                } else {
                    send(ex, 404, null);
                }
                return;
            }
            if (path.equals("photos/sync") && method.equals("POST")) {
                // the customer's photos with one of the MD5 hashes
                JSONArray values = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("values");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject photo : photos.values()) {
                    for (int i = 0; i < values.length(); i++) {
                        if (values.getString(i).equals(photo.optString("md5Hash", null))) {
                            list.add(photo);
                        }
                    }
                }
                send(ex, 200, new JSONObject().put("photos", new JSONArray(list)));
                return;
            }
            if (seg[0].equals("photos") && seg.length > 1 && seg[1].equals("upload")) {
                // an upload announced by its id, then its one chunk: the new photo, connected to the project
                if (method.equals("POST")) {
                    JSONObject upload = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    uploads.put(upload.getString("id"), upload.getString("filename"));
                    send(ex, 200, new JSONObject().put("id", upload.getString("id")));
                    return;
                }
                byte[] jpeg = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body).get("chunk");
                java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(jpeg));
                JSONObject photo = addPhoto(null, uploads.remove(seg[2]), image.getWidth(), image.getHeight(), jpeg);
                JSONObject project = projects.get(ex.getRequestURI().getQuery().replaceAll(".*projectId=([^&]*).*", "$1"));
                project.put("photoIds", (project.has("photoIds") ? project.getJSONArray("photoIds") : new JSONArray()).put(photo.getString("id")));
                send(ex, 200, photo);
                return;
            }
            if (seg[0].equals("photoEvents") && method.equals("GET")) {
                if (seg.length == 1) {
                    send(ex, 200, new JSONObject().put("albums", new JSONArray(new ArrayList<>(events.values()))));
                } else if (events.containsKey(seg[1]) && seg.length == 2) {
                    send(ex, 200, events.get(seg[1]));
                } else if (events.containsKey(seg[1]) && seg[2].equals("allPhotos")) {
                    List<JSONObject> list = new ArrayList<>();
                    for (String id : eventPhotos.get(seg[1])) {
                        list.add(photos.get(id));
                    }
                    send(ex, 200, new JSONObject().put("photos", new JSONArray(list)));
                } else {
                    send(ex, 404, null);
                }
                return;
            }
            if (seg[0].equals("photos") && seg.length > 1 && photos.containsKey(seg[1]) && method.equals("GET")) {
                if (seg.length == 2) {
                    send(ex, 200, photos.get(seg[1]));
                } else {
                    byte[] data = contents.get(seg[1]);
                    ex.sendResponseHeaders(200, data.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(data);
                    }
                }
                return;
            }
            send(ex, 404, null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, null);
        }
    }

    private void handleFiles(HttpExchange ex, String method, String[] seg, byte[] body, JSONObject p, String lockId) throws IOException {
        Map<String, JSONObject> projectFiles = files.get(p.getString("id"));
        if (seg.length == 3 && method.equals("GET")) {
            send(ex, 200, new JSONObject().put("files", new JSONArray(new ArrayList<>(projectFiles.values()))));
        } else if (seg.length == 3 && method.equals("POST")) {
            if (!checkLock(ex, p, lockId)) return;
            Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
            JSONObject info = new JSONObject(new String(parts.get("file-info"), StandardCharsets.UTF_8));
            String id = "f" + next++;
            JSONObject f = new JSONObject().put("id", id).put("title", info.getString("title")).put("filesize", parts.get("file").length);
            projectFiles.put(id, f);
            contents.put(id, parts.get("file"));
            send(ex, 200, f);
        } else if (seg.length == 3 && method.equals("DELETE")) {
            if (!checkLock(ex, p, lockId)) return;
            String query = ex.getRequestURI().getQuery();
            for (String id : query.substring(query.indexOf("ids=") + 4).split(",")) {
                projectFiles.remove(id);
                contents.remove(id);
            }
            send(ex, 204, null);
        } else if (seg.length == 5 && seg[4].equals("content") && contents.containsKey(seg[3])) {
            byte[] data = contents.get(seg[3]);
            ex.sendResponseHeaders(200, data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        } else {
            send(ex, 404, null);
        }
    }

    private boolean checkLock(HttpExchange ex, JSONObject p, String lockId) throws IOException {
        if (lockId == null || !lockId.equals(p.optString("lockId", null))) {
            send(ex, 400, new JSONObject().put("code", 114));
            return false;
        }
        return true;
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String data = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] data = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(data)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
