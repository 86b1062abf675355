// Stand-in for the online photo library's REST service (which can't be had here): a small local HTTP server on localhost serving the albums and photos of its own folder.
package googlephotosstub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Each folder of the root folder is an album (its name the title), each image file in it a media
 * item. Answers, for any bearer token (401 without one): GET /v1/albums?pageSize=&amp;pageToken=,
 * GET /v1/albums/{id}, POST /v1/mediaItems:search ({albumId, pageSize, pageToken}; no album: all
 * items), GET /v1/mediaItems/{id}, and the content at an item's base URL: {@code =d} the original,
 * {@code =wW-hH} scaled into W x H. Page tokens are the index of the page's first entry.
 * <p>
 * Start: {@code java googlephotosstub.GooglePhotosStubServer folder [port]}; the app's client
 * finds it through the system property googlephotos.server.url=http://localhost:&lt;port&gt;/.
 */
public class GooglePhotosStubServer {
    private final HttpServer server;
    private final File root;
    private final Gson gson = new Gson();

    public GooglePhotosStubServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        GooglePhotosStubServer s = new GooglePhotosStubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8766);
        s.start();
        System.out.println("photo library stub server listening on " + s.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                error(ex, 401, "UNAUTHENTICATED");
            } else if (path.equals("/v1/albums")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                List<Object> albums = new ArrayList<>();
                for (File folder : albumFolders()) {
                    albums.add(album(folder));
                }
                send(ex, page("albums", albums, q.get("pageSize"), q.get("pageToken")));
            } else if (path.startsWith("/v1/albums/")) {
                File folder = new File(root, decode(path.substring("/v1/albums/".length())));
                if (folder.isDirectory()) {
                    send(ex, album(folder));
                } else {
                    error(ex, 404, "NOT_FOUND");
                }
            } else if (path.equals("/v1/mediaItems:search") && ex.getRequestMethod().equals("POST")) {
                JsonObject search = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                List<File> folders = search.has("albumId")
                        ? Arrays.asList(new File(root, decode(search.get("albumId").getAsString()))) : albumFolders();
                List<Object> items = new ArrayList<>();
                for (File folder : folders) {
                    for (File photo : photos(folder)) {
                        items.add(item(photo));
                    }
                }
                send(ex, page("mediaItems", items, search.has("pageSize") ? search.get("pageSize").getAsString() : null,
                        search.has("pageToken") ? search.get("pageToken").getAsString() : null));
            } else if (path.startsWith("/v1/mediaItems/")) {
                File photo = new File(root, decode(path.substring("/v1/mediaItems/".length())));
                if (photo.isFile()) {
                    send(ex, item(photo));
                } else {
                    error(ex, 404, "NOT_FOUND");
                }
            } else if (path.startsWith("/media/")) {
                String rest = path.substring("/media/".length());
                int eq = rest.indexOf('=');
                File photo = new File(root, decode(eq < 0 ? rest : rest.substring(0, eq)));
                String options = eq < 0 ? "d" : rest.substring(eq + 1);
                if (!photo.isFile()) {
                    error(ex, 404, "NOT_FOUND");
                } else if (options.startsWith("w")) {
                    String[] size = options.substring(1).split("-h");
                    sendBytes(ex, scaled(photo, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                } else {
                    sendBytes(ex, Files.readAllBytes(photo.toPath()));
                }
            } else {
                error(ex, 404, "NOT_FOUND");
            }
        } catch (RuntimeException e) {
            error(ex, 400, "INVALID_ARGUMENT");
        } finally {
            ex.close();
        }
    }

    private List<File> albumFolders() {
        File[] folders = root.listFiles(File::isDirectory);
        List<File> list = new ArrayList<>(folders == null ? List.of() : Arrays.asList(folders));
        list.sort(null);
        return list;
    }

    private static List<File> photos(File folder) {
        File[] files = folder.listFiles(f -> f.isFile() && mimeType(f) != null);
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private static String mimeType(File file) {
        String name = file.getName().toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : name.endsWith(".png") ? "image/png" : null;
    }

    private Map<String, Object> album(File folder) {
        List<File> photos = photos(folder);
        Map<String, Object> album = new HashMap<>();
        album.put("id", encode(folder.getName()));
        album.put("title", folder.getName());
        album.put("mediaItemsCount", photos.size());
        if (!photos.isEmpty()) {
            album.put("coverPhotoMediaItemId", encode(folder.getName() + "/" + photos.get(0).getName()));
            album.put("coverPhotoBaseUrl", getUrl() + "media/" + album.get("coverPhotoMediaItemId"));
        }
        return album;
    }

    private Map<String, Object> item(File photo) throws IOException {
        String id = encode(photo.getParentFile().getName() + "/" + photo.getName());
        BufferedImage image = ImageIO.read(photo);
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("creationTime", java.time.Instant.ofEpochMilli(photo.lastModified()).toString());
        metadata.put("width", image == null ? 0 : image.getWidth());
        metadata.put("height", image == null ? 0 : image.getHeight());
        Map<String, Object> item = new HashMap<>();
        item.put("id", id);
        item.put("filename", photo.getName());
        item.put("mimeType", mimeType(photo));
        item.put("baseUrl", getUrl() + "media/" + id);
        item.put("mediaMetadata", metadata);
        return item;
    }

    /**
     * The page of the entries that starts at the token's index, with the next page's token while
     * entries are left.
     */
    private static Map<String, Object> page(String name, List<Object> entries, String pageSize, String pageToken) {
        int size = pageSize == null ? 20 : Integer.parseInt(pageSize);
        int from = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int to = Math.min(entries.size(), from + size);
        Map<String, Object> page = new HashMap<>();
        page.put(name, entries.subList(Math.min(from, to), to));
        if (to < entries.size()) {
            page.put("nextPageToken", String.valueOf(to));
        }
        return page;
    }

    /**
     * The photo scaled into width x height as a JPEG (the cloud drive's stand-in uses it too); a file
     * that is no image as it is.
     */
    public static byte[] scaled(File photo, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(photo);
        if (image == null) {
            return Files.readAllBytes(photo.toPath());
        }
        double scale = Math.min(1, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale));
        int h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        return bytes.toByteArray();
    }

    private static String encode(String name) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String id) {
        String name = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        if (name.contains("..")) {
            throw new IllegalArgumentException(id);
        }
        return name;
    }

    public static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private void send(HttpExchange ex, Object doc) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        byte[] body = gson.toJson(doc).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendBytes(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void error(HttpExchange ex, int code, String status) throws IOException {
        Map<String, Object> err = new HashMap<>();
        err.put("code", code);
        err.put("status", status);
        byte[] body = gson.toJson(Map.of("error", err)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
