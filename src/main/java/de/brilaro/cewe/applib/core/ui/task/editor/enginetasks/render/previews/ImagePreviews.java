/*
 * Stores, caches and reads back small JPEG versions of a project's photos in a data source folder.
 * getPreviewOf checks an in-memory cache first and then reads and parses the stored entry.
 * addOrUpdatePreviewOf scales the photo so its longest side is at most 256 pixels, writes the
 * 8-byte size header and the JPEG inside the caller's transaction, and caches the result. The
 * queue methods do updates and removals on one background thread, so they run in the order they
 * were submitted.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews;

import android.graphics.Bitmap;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSource;
import std.datasource.DataSourcePool;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTPath;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

/**
 * Small versions of the photos of a project, kept in the project's data source (one entry per
 * photo, named by the hex hash of the photo's id and the size, e.g. "1a2b3c4d_256"), so the editor can show a photo before the
 * original is loaded or when it is missing. An entry holds the full photo size (two ints)
 * followed by the JPEG of the preview.
 */
public class ImagePreviews {
    /**
     * Longest side of a stored preview in pixels. It is also part of each entry name, so previews
     * of another size would be separate entries.
     */
    private static final int PREVIEW_MAX_SIDE = 256;

    private final DataSource mSource;
    private final Path mFolder;
    /**
     * Previews that have been read or written, keyed by the String hash of the photo id. The
     * background queue and callers use it at the same time.
     */
    private final Map<Integer, ImagePreview> mCache = new ConcurrentHashMap<>();
    /**
     * A single daemon thread: queued work runs one task after another in submission order, and it
     * does not keep the process alive.
     */
    private final ExecutorService mQueue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ImagePreviews");
        t.setDaemon(true);
        return t;
    });

    private ImagePreviews(DataSource source, Path folder) {
        mSource = source;
        mFolder = folder;
    }

    public static ImagePreviews create(DataSource source, Path folder) {
        return new ImagePreviews(source, folder);
    }

    public DataSource getPreviewSource() {
        return mSource;
    }

    /**
     * Entry name is the hex hash, an underscore and the size. For example, hash 255 gives
     * "ff_256", and a negative hash gives eight hex digits.
     */
    private Path pathOf(int hash) {
        return mFolder.child(Integer.toHexString(hash) + "_" + PREVIEW_MAX_SIDE);
    }

    /**
     * The stored preview of the photo, null if there is none.
     */
    public ImagePreview getPreviewOf(Id uri) {
        if (uri == null) {
            return null;
        }
        // The same hash is both the cache key and the entry name, so a cache hit never touches the
        // data source.
        int hash = uri.toString().hashCode();
        ImagePreview p = mCache.get(hash);
        if (p != null) {
            return p;
        }
        Result<byte[], DSErr> bytes = DS.readBytes(mSource, pathOf(hash));
        // A missing or unreadable entry counts as no preview.
        if (bytes.hasErr()) {
            return null;
        }
        p = parse(hash, bytes.get());
        // Only previews that parse are cached, so a broken entry is read again on the next call.
        if (p != null) {
            mCache.put(hash, p);
        }
        return p;
    }

    private static ImagePreview parse(int hash, byte[] data) {
        // Fewer than 8 bytes cannot hold the size header. Exactly 8 bytes gives a preview with an
        // empty image.
        if (data == null || data.length < 8) {
            return null;
        }
        // ByteBuffer reads big-endian ints in the order addOrUpdatePreviewOf writes them: width,
        // then height.
        ByteBuffer b = ByteBuffer.wrap(data);
        Dimension full = new Dimension(b.getInt(), b.getInt());
        byte[] jpeg = new byte[data.length - 8];
        System.arraycopy(data, 8, jpeg, 0, jpeg.length);
        return new ImagePreview(hash, full, jpeg);
    }

    /**
     * All stored previews (a copy the caller may change).
     */
    public List<ImagePreview> getAllPreviews() {
        List<ImagePreview> result = new ArrayList<>();
        Result<List<DTO>, DSErr> list = DS.list(mSource, mFolder);
        // If the folder cannot be listed, only the previews already in the cache are returned.
        if (list.hasErr()) {
            result.addAll(mCache.values());
            return result;
        }
        for (DTO dto : list.get()) {
            Path p = dto.get(DTPath.class).get();
            try {
                // Parsed as a long and then cast, so the name of a negative hash, e.g. "ffffffff",
                // comes back as -1; Integer.parseInt with radix 16 would reject it. Names that are
                // not hex throw and are skipped below.
                int hash = (int) Long.parseLong(p.getLastSegment().replace("_" + PREVIEW_MAX_SIDE, ""), 16);
                ImagePreview preview = mCache.get(hash);
                // Entries not yet cached are read and parsed here but not added to the cache.
                if (preview == null) {
                    Result<byte[], DSErr> bytes = DS.readBytes(mSource, p);
                    preview = bytes.hasErr() ? null : parse(hash, bytes.get());
                }
                if (preview != null) {
                    result.add(preview);
                }
            } catch (NumberFormatException ignored) {
                // not a preview entry
            }
        }
        return result;
    }

    /**
     * Runs on the caller's thread, unlike queuePreviewRemoval. The result of the delete is not
     * checked.
     */
    public void removePreview(ImagePreview preview) {
        mCache.remove(preview.getHashOfURI());
        DS.delete(mSource, pathOf(preview.getHashOfURI()));
    }

    /**
     * Renders and stores the preview of the photo within the transaction.
     */
    public Result<ImagePreview, DSErr> addOrUpdatePreviewOf(DataSourceTransaction tx, DataSourcePool pool, Id uri) {
        ImageController images = ImageController.create(AndroidGraphics.getInstance(), pool);
        try {
            Dimension full = images.getRotImageSize(uri);
            // Never enlarges. For example, 4000x3000 gives min(1, 256/4000) = 0.064, and a 200x100
            // photo keeps scale 1.
            float scale = Math.min(1f, PREVIEW_MAX_SIDE / (float) Math.max(full.getWidth(), full.getHeight()));
            // Max with 1 keeps each side at least one pixel: 4000x10 at 0.064 gives 256 and
            // round(0.64) = 1.
            ImageController.GetImageRes res = images.getImage(uri, com.brilaro.wdg.Scale.scaleToFitInside(
                    Math.max(1, Math.round(full.getWidth() * scale)), Math.max(1, Math.round(full.getHeight() * scale))));
            IBitmap bmp = res.bitmap;
            if (bmp == null) {
                // With no bitmap nothing is written, and the error says the resource was not
                // found.
                return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, "no image " + uri));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The header holds the full photo size, not the preview size, so callers know the
            // original's pixel size before it is loaded.
            out.write(ByteBuffer.allocate(8).putInt(full.getWidth()).putInt(full.getHeight()).array());
            // Assumes the bitmap comes from the Android graphics. A failing cast is caught below
            // like any other exception.
            Bitmap platform = ((AndroidBitmap) bmp).getPlatformBitmap();
            platform.compress(Bitmap.CompressFormat.JPEG, 85, out);
            byte[] data = out.toByteArray();
            int hash = uri.toString().hashCode();
            // Written through the caller's transaction, so it is stored only as that transaction
            // allows; a write error is passed back unchanged.
            Result<?, DSErr> written = DS.write(tx, pathOf(hash), data);
            if (written.hasErr()) {
                return Result.err(written.getErr());
            }
            // Parsing the bytes just built means the cached preview is exactly what was stored.
            ImagePreview preview = parse(hash, data);
            mCache.put(hash, preview);
            return Result.ok(preview);
        } catch (Exception e) {
            // Any failure, including a failed decode or cast, becomes a ResourceNotFound error
            // that carries the exception text.
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound, e.toString()));
        }
    }

    /**
     * Stores the preview of the photo in the background.
     */
    public void queuePreviewUpdate(DataSourcePool pool, Id uri) {
        // The caller returns at once. The preview is made later on the queue thread inside a
        // transaction of the preview source, and its result is not passed back to the caller.
        mQueue.execute(() -> mSource.execute(DataSource.IsolationLevel.Default,
                tx -> addOrUpdatePreviewOf(tx, pool, uri)));
    }

    /**
     * Removes the stored preview of the photo in the background.
     */
    public void queuePreviewRemoval(Id uri) {
        mQueue.execute(() -> {
            // Runs on the queue thread, so a removal queued after an update for the same photo
            // also runs after it.
            int hash = uri.toString().hashCode();
            mCache.remove(hash);
            DS.delete(mSource, pathOf(hash));
        });
    }
}
