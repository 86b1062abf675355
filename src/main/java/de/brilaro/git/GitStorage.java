package de.brilaro.git;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import javax.annotation.Nullable;

/**
 * Reads the loose objects and refs of a git directory (".git"). Objects are inflated into a cache
 * folder, where each one lies as a plain file named by its SHA-1.
 */
public class GitStorage {
    private final File gitDir;
    private final File cacheDir;

    public GitStorage(File gitDir, File cacheDir) {
        this.gitDir = gitDir;
        this.cacheDir = cacheDir;
    }

    /**
     * @return the SHA-1 of the root tree of the commit the head points at, or null if there is no
     * such head
     */
    @Nullable
    public String readHead(String name) {
        try {
            String commit = readRef("refs/heads/" + name);
            if (commit == null) {
                return null;
            }
            String text = new String(readObject(commit, "commit"), StandardCharsets.UTF_8);
            for (String line : text.split("\n")) {
                if (line.startsWith("tree ")) {
                    return line.substring(5).trim();
                }
                if (line.isEmpty()) {
                    break;
                }
            }
            throw new IOException("commit without tree: " + commit);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    private String readRef(String ref) throws IOException {
        File f = new File(gitDir, ref);
        if (f.isFile()) {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        }
        File packed = new File(gitDir, "packed-refs");
        if (packed.isFile()) {
            for (String line : Files.readAllLines(packed.toPath(), StandardCharsets.UTF_8)) {
                if (line.endsWith(" " + ref)) {
                    return line.substring(0, line.indexOf(' '));
                }
            }
        }
        return null;
    }

    /**
     * @return the tree or null if there is no such object
     */
    @Nullable
    public GitTree getTree(String sha1) {
        try {
            if (!looseFile(sha1).isFile()) {
                return null;
            }
            return GitTree.parse(readObject(sha1, "tree"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return a file that holds the content of the object
     */
    public File getObjectFile(String sha1) {
        File f = new File(cacheDir, sha1);
        if (!f.isFile()) {
            try {
                byte[] content = readObject(sha1, null);
                if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
                    throw new IOException("cannot create " + cacheDir);
                }
                File tmp = new File(cacheDir, sha1 + ".tmp");
                Files.write(tmp.toPath(), content);
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return f;
    }

    private File looseFile(String sha1) {
        return new File(gitDir, "objects/" + sha1.substring(0, 2) + "/" + sha1.substring(2));
    }

    /**
     * Inflates a loose object and strips its "&lt;type&gt; &lt;size&gt;\0" header.
     *
     * @param type the expected type or null for any
     */
    private byte[] readObject(String sha1, @Nullable String type) throws IOException {
        File f = looseFile(sha1);
        if (!f.isFile()) {
            throw new IOException("no loose object " + sha1 + " in " + gitDir);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new InflaterInputStream(new FileInputStream(f))) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        byte[] raw = out.toByteArray();
        int nul = 0;
        while (nul < raw.length && raw[nul] != 0) {
            nul++;
        }
        String header = new String(raw, 0, nul, StandardCharsets.US_ASCII);
        int space = header.indexOf(' ');
        if (space < 0 || nul == raw.length || (type != null && !header.substring(0, space).equals(type))) {
            throw new IOException("object " + sha1 + " is not a " + type + ": " + header);
        }
        byte[] content = Arrays.copyOfRange(raw, nul + 1, raw.length);
        if (content.length != Integer.parseInt(header.substring(space + 1))) {
            throw new IOException("object " + sha1 + " has a wrong size");
        }
        return content;
    }
}
