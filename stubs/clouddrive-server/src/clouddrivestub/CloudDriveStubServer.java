// Stand-in for the cloud drive's REST service (which can't be had here): a small local HTTP server on localhost serving the folders and files of its own folder.
package clouddrivestub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static googlephotosstub.GooglePhotosStubServer.query;
import static googlephotosstub.GooglePhotosStubServer.scaled;

/**
 * The folders and files below the root folder are the drive's nodes (the root folder's id is
 * "root", the others' the URL-safe Base64 of their path). Answers, for any bearer token (401
 * without one): GET /drive/v1/account/endpoint, GET /drive/v1/nodes?filters=isRoot:true,
 * GET /drive/v1/nodes/{id}/children?limit=&amp;startToken= (pages; the token is the index of the
 * page's first node), GET /drive/v1/nodes/{id} (a node with its content properties) and
 * GET /content/nodes/{id}/content[?viewBox=N] (the file, or an image scaled into N x N).
 * <p>
 * Start: {@code java clouddrivestub.CloudDriveStubServer folder [port]}; the app's client finds it
 * through the system property clouddrive.server.url=http://localhost:&lt;port&gt;/drive/v1/.
 */
public class CloudDriveStubServer {
    private static final int PAGE_SIZE = 200;

    private final HttpServer server;
    private final File root;
    private final Gson gson = new Gson();

    public CloudDriveStubServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/drive/v1/";
    }

    public static void main(String[] args) throws IOException {
        CloudDriveStubServer s = new CloudDriveStubServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8767);
        s.start();
        System.out.println("cloud drive stub server listening on " + s.getUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            // the query and the scaled images as the photo library's stand-in reads and makes them
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
                error(ex, 401, "missing token");
            } else if (path.equals("/drive/v1/account/endpoint")) {
                Map<String, Object> endpoint = new HashMap<>();
                endpoint.put("customerExists", true);
                endpoint.put("metadataUrl", getUrl());
                endpoint.put("contentUrl", "http://localhost:" + server.getAddress().getPort() + "/content/");
                send(ex, endpoint);
            } else if (path.equals("/drive/v1/nodes") && "isRoot:true".equals(q.get("filters"))) {
                send(ex, Map.of("count", 1, "data", List.of(node(root))));
            } else if (path.startsWith("/drive/v1/nodes/") && path.endsWith("/children")) {
                File folder = file(path.substring("/drive/v1/nodes/".length(), path.length() - "/children".length()));
                File[] files = folder.listFiles();
                List<File> children = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
                children.sort(null);
                int from = q.containsKey("startToken") && !q.get("startToken").isEmpty() ? Integer.parseInt(q.get("startToken")) : 0;
                int to = Math.min(children.size(), from + (q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : PAGE_SIZE));
                List<Object> data = new ArrayList<>();
                for (File child : children.subList(Math.min(from, to), to)) {
                    data.add(node(child));
                }
                Map<String, Object> page = new HashMap<>();
                page.put("count", children.size());
                page.put("data", data);
                if (to < children.size()) {
                    page.put("nextToken", String.valueOf(to));
                }
                send(ex, page);
            } else if (path.startsWith("/drive/v1/nodes/")) {
                send(ex, node(file(path.substring("/drive/v1/nodes/".length()))));
            } else if (path.startsWith("/content/nodes/") && path.endsWith("/content")) {
                File file = file(path.substring("/content/nodes/".length(), path.length() - "/content".length()));
                sendBytes(ex, q.containsKey("viewBox") ? scaled(file, Integer.parseInt(q.get("viewBox")), Integer.parseInt(q.get("viewBox"))) : Files.readAllBytes(file.toPath()));
            } else {
                error(ex, 404, "no such resource");
            }
        } catch (IllegalArgumentException | IOException e) {
            error(ex, 404, "no such node");
        } finally {
            ex.close();
        }
    }

    private File file(String id) throws IOException {
        if (id.equals("root")) {
            return root;
        }
        String name = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
        File file = new File(root, name);
        if (name.contains("..") || !file.exists()) {
            throw new IOException("no node " + id);
        }
        return file;
    }

    private String id(File file) {
        if (file.equals(root)) {
            return "root";
        }
        String name = root.toPath().relativize(file.toPath()).toString();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> node(File file) throws IOException {
        Map<String, Object> node = new HashMap<>();
        node.put("id", id(file));
        node.put("name", file.equals(root) ? null : file.getName());
        node.put("kind", file.isDirectory() ? "FOLDER" : "FILE");
        node.put("isRoot", file.equals(root));
        node.put("modifiedDate", java.time.Instant.ofEpochMilli(file.lastModified()).toString());
        if (!file.equals(root)) {
            node.put("parents", List.of(id(file.getParentFile())));
        }
        if (file.isFile()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            Map<String, Object> properties = new HashMap<>();
            String name = file.getName().toLowerCase();
            properties.put("contentType", name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                    : name.endsWith(".png") ? "image/png" : "application/octet-stream");
            properties.put("size", bytes.length);
            properties.put("md5", md5(bytes));
            BufferedImage image = ImageIO.read(file);
            if (image != null) {
                properties.put("image", Map.of("width", image.getWidth(), "height", image.getHeight()));
            }
            node.put("contentProperties", properties);
        }
        return node;
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(HttpExchange ex, Object doc) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        sendBytes(ex, 200, gson.toJson(doc).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, byte[] body) throws IOException {
        sendBytes(ex, 200, body);
    }

    private static void sendBytes(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        sendBytes(ex, code, gson.toJson(Map.of("code", code, "message", message)).getBytes(StandardCharsets.UTF_8));
    }
}
