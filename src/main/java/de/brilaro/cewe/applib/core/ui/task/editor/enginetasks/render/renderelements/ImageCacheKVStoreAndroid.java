/*
 * Persists rendered images as compressed blobs in the store named by the alias, one entry per
 * cache key. An entry holds the source lastModified, a "dims" list of stored sizes, and one image
 * stream per size under "WxH", or under "" when no size is given. Each public method locks its
 * key, runs checkInit, then opens a session that is closed in a finally block. Reads treat an
 * entry with a different lastModified as a miss. A sloppy size request can fall back to the
 * nearest stored size, scaled to fit.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.IBitmap;
import com.brilaro.wdg.ImageDecoderOptions;
import com.brilaro.wdg.Scale;
import com.brilaro.wdg.UtilBitmap;
import com.brilaro.wdg.skia.SkiaGraphics;

import de.brilaro.core.io.ByteArrayOutputStream;
import de.brilaro.jkvc.Entry;
import de.brilaro.jkvc.KVCException;
import de.brilaro.jkvc.Result;
import de.brilaro.jkvc.Session;
import de.brilaro.jkvc.SessionManager;
import de.brilaro.wdg.android.AndroidBitmap;
import de.brilaro.wdg.android.AndroidGraphics;
import de.brilaro.wdg.android.BitmapPoolFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.TreeSet;

import org.slf4j.LoggerFactory;

import std.datasource.DTO;
import std.datasource.abstractions.dao.DTLastMod;

/**
 * ImageCache implementation backed by a jkvc key-value store.
 * Access to each key is serialized by key locks.
 */
public class ImageCacheKVStoreAndroid implements ImageCache{
    private static final boolean DEBUG = false;
    /**
     * When the stored "version" entry is missing or holds a different number, checkInit removes
     * every entry in the store and writes this number.
     */
    private static final int STORE_CONTENT_VERSION = 3; // inc this whenever on any change to persited data or structur
    private final String mAlias;
    /**
     * Passed to compress; only JPEG output uses it, since PNG is lossless.
     */
    private int mCompressQuality = 90;
    /**
     * Wait slice in milliseconds; lockKey loops, so a waiter keeps waiting past it until the key
     * is free.
     */
    private static final int LOCK_TIMEOUT = 30000;
    /**
     * Keys currently held by some thread; the set is also the monitor for wait and notifyAll.
     */
    private final TreeSet<String> lockedKeys = new TreeSet<>();

    public ImageCacheKVStoreAndroid(final String alias){
        mAlias = alias;
    }


    /**
     * Adds one size to the entry for the key, or replaces the entry when there is no size hint, no
     * old entry, or a stale one.
     */
    @Override
    public void putImage(String key, Dimension sizeHint, DTO dto, IBitmap image, boolean isTransparent) {
        try{
            lockKey(key);
            checkInit();
            final Session s= SessionManager.createSession(mAlias);
            try{
                // PNG keeps transparency, JPEG does not.
                Bitmap.CompressFormat format = isTransparent ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                AndroidBitmap.createAndroidBitmap(image).getDelegate().compress(format,mCompressQuality,baos);
                Result oldEntry = null;
                Entry e = new Entry();
                String imgKey ="";
                if(sizeHint!=null) {
                    // The old entry is read only when a size is given; without a size, put
                    // replaces the entry with an image stored under "".
                    oldEntry = s.get(key);
                    // The old entry is dropped only when a dto is given and its lastModified
                    // differs; with a null dto any old entry is merged.
                    if(oldEntry!=null && dto!=null && !Long.valueOf(dto.get(DTLastMod.class).get()).equals(oldEntry.getObject("lastModified"))){
                        // sizes rendered from an older source are dropped, the entry is replaced
                        oldEntry = null;
                    }
                    ArrayList<Dimension> dims = null;
                    if(oldEntry!=null){
                        Object o = oldEntry.getObject("dims");
                        if(o!=null) {
                            // The stored list is copied before the new size is appended.
                            dims = new ArrayList<Dimension>((ArrayList<Dimension>) o);
                        }else{
                            dims = new ArrayList<>();
                        }
                    } else {
                        dims = new ArrayList<>();
                    }
                    dims.add(sizeHint);
                    if(dims!=null) {
                        e.setObject("dims", dims);
                    }

                    // E.g. a hint of 300 by 200 stores the image under "300x200".
                    imgKey = sizeHint.getWidth() + "x" + sizeHint.getHeight();
                }
                if(dto!=null){
                    e.setLong("lastModified", dto.get(DTLastMod.class).get());
                }
                // Wraps only the bytes written so far, not the whole backing buffer.
                e.setBinaryStream(imgKey, new ByteArrayInputStream(baos.getBackingBuffer(), 0, baos.getSize()));
                if(oldEntry!=null){
                    //we got an old entry so merge
                    s.merge(key,e);
                }else{
                    // there is no old entry available, create a new one with the just created data
                    s.put(key,e);
                }
            }
            finally {
                s.close();
            }
        }finally {
            unlockKey(key);
        }
    }

    /**
     * Sum of absolute width and height differences, negative unless first is at least as large in
     * both. E.g. 200x100 against 150x80 gives 70; 100x100 against 150x80 gives -70.
     */
    private int dist(Dimension first, Dimension second){
        int widthDif = first.getWidth()-second.getWidth();
        int heightDif= first.getHeight()-second.getHeight();
        int sign = widthDif>=0&&heightDif>=0 ? 1 : -1;
        return (Math.abs(widthDif) + Math.abs(heightDif))*sign;
    }

    /**
     * Prefers the smallest non-negative distance, a stored size covering the target. Otherwise it
     * takes the negative distance nearest zero. E.g. target 150x80 with stored 200x100 (70) and
     * 140x80 (-10) picks 200x100.
     */
    private Dimension getBestDim(ArrayList<Dimension> list, Dimension bestDim){
        Dimension candidate = null;
        float trustedDist = Float.MAX_VALUE;
        float trustedDistNeg = -Float.MAX_VALUE;
        Dimension frbCand = null;
        for (int i = 0; i < list.size(); i++) {
            Dimension comp = list.get(i);
            int dist =dist(comp, bestDim);
            if(dist< 0){
                if(dist>trustedDistNeg) {
                    frbCand=comp;
                    trustedDistNeg=dist;
                }
            }else{
                if(dist< trustedDist){
                    candidate=comp;
                    trustedDist=dist;
                }
            }
        }
        return candidate!=null ? candidate : frbCand;
    }

    @Override
    public IBitmap getImage(String key, DTO dto) {
        // With no size, the image stored under "" is read.
        return getImage(key,null,false,dto);
    }

    @Override
    public IBitmap getImage(final String key, Dimension dim, final boolean dimSloppy, final DTO dto) {
        try{
            lockKey(key);
            checkInit();
            final Session s = SessionManager.createSession(mAlias);
            String imgKey;
            try {
                try {
                    Result result = s.get(key);
                    //check if there is any data
                    if (result == null) {
                        return null;
                    }
                    if (dto != null) {
                        //data found, is it still current?
                        long lastModificationFS = result.getLong("lastModified");
                        long lastModDS = dto.get(DTLastMod.class).get();
                        if (lastModificationFS != lastModDS) {
                            return null;
                        }
                    }
                    //data is current, is the desired dimension present?
                    IBitmap tmp;
                    boolean useBestDim = false;
                    // A sized request on an entry without a "dims" list is a miss.
                    if (dim != null) {
                        ArrayList<Dimension> dims = (ArrayList<Dimension>) result.getObject("dims");
                        if (dims == null) {
                            return null;
                        }
                        boolean dimFound = false;
                        for (Dimension d : dims) {
                            if (d.equals(dim)) {
                                dimFound = true;
                            }
                        }
                        // Sloppy requests accept the exact size if stored, else the closest one by
                        // getBestDim; strict requests miss when the size is absent.
                        if (dimSloppy) {
                            if (!dimFound) {
                                Dimension bestDim = getBestDim(dims, dim);
                                imgKey = bestDim.getWidth() + "x" + bestDim.getHeight();
                                useBestDim = true;
                            } else {
                                imgKey = dim.getWidth() + "x" + dim.getHeight();
                            }
                        } else {
                            if (dims == null) {
                                return null;
                            }
                            if (!dimFound) {
                                return null;
                            }
                            imgKey = dim.getWidth() + "x" + dim.getHeight();
                        }
                    } else {
                        imgKey ="";
                    }

                    //all needed information is present, decode it
                    if(useBestDim) {
                        // decode the closest stored size scaled to fit into the requested one
                        ImageDecoderOptions options = new ImageDecoderOptions();
                        // The closest stored size is decoded scaled to fit inside the requested
                        // size, then copied into an AndroidGraphics bitmap, and the Skia bitmap is
                        // destroyed.
                        options.setScale(Scale.scaleToFitInside(dim));
                        IBitmap tmp2 = SkiaGraphics.getInstance().decodeStream(result.getBinaryStream(imgKey), options);
                        tmp = UtilBitmap.copy(AndroidGraphics.getInstance(), tmp2);
                        tmp2.destroy();
                    } else {
                        BitmapFactory.Options androidOpt = new BitmapFactory.Options();
                        // No density scaling and full resolution; mutability lets the decoder
                        // reuse a pooled bitmap of the requested size.
                        androidOpt.inScaled=false;
                        androidOpt.inSampleSize=1;
                        androidOpt.inMutable=true;
                        if(dim!=null) {
                            androidOpt.inBitmap = BitmapPoolFactory.getDefaultPool().borrowBitmap(dim.getWidth(), dim.getHeight(), Bitmap.Config.ARGB_8888);
                        }
                        Bitmap address = null;
                        try {
                            // Any decode failure yields null, and so a cache miss.
                            address = BitmapFactory.decodeStream(result.getBinaryStream(imgKey), null, androidOpt);
                        } catch (Throwable t){
                            address =null;
                        }
                        if(address==null){
                            //giveupRecycling
                            return  null;
                        }else {
                            // Marked as having alpha regardless of stored format.
                            address.setHasAlpha(true);
                            tmp = AndroidBitmap.wrap(address);
                        }
                    }
                    return tmp;
                } finally {
                    s.close();
                }
            }catch (KVCException e){
                // Store errors are logged and reported as a miss.
                LoggerFactory.getLogger(getClass()).warn("failed to decode cached image",e);
            }
        }finally {
            unlockKey(key);
        }
        return null;
    }

    @Override
    public boolean removeImage(String key) {
        try{
            lockKey(key);
            checkInit();
            final Session s= SessionManager.createSession(mAlias);
            try{
                try{
                    Result res = s.get(key);
                    if(res==null){
                        return false;
                    }
                    s.remove(key);
                    return true;
                }finally {
                    s.close();
                }
            }catch (KVCException e){
                LoggerFactory.getLogger(getClass()).warn("failed to decode cached image",e);
            }
        }finally {
            unlockKey(key);
        }
        return false;
    }

    @Override
    public boolean hasImage(String key, DTO dto) {
        return hasImage(key,null,false,dto);
    }

    @Override
    public boolean hasImage(final String key, final Dimension dim, final boolean dimSloppy, final DTO dto) {
        try{
            lockKey(key);
            checkInit();
            final Session s= SessionManager.createSession(mAlias);
            try{
                try {
                    Result res = s.get(key);
                    if (res == null) {
                        //nothing cached at all
                        return false;
                    }
                    if (dto != null) {
                        //data found, is it still current?
                        long lastModificationFS = res.getLong("lastModified");
                        long lastModDS = dto.get(DTLastMod.class).get();
                        if (lastModificationFS != lastModDS) {
                            return false;
                        }
                    }
                    //data is current, is the desired dimension present?
                    if (dim != null && !dimSloppy) {
                        ArrayList<Dimension> dims = (ArrayList<Dimension>) res.getObject("dims");
                        if (dims == null) {
                            return false;
                        }
                        boolean dimFound = false;
                        for (Dimension d : dims) {
                            if (d.equals(dim)) {
                                dimFound = true;
                            }
                        }
                        if (!dimFound) {
                            return false;
                        }
                    }
                }finally {
                    s.close();
                }
                return true;
            }catch (KVCException e){
                LoggerFactory.getLogger(getClass()).warn("failed to decode cached image",e);
            }
        }finally {
            unlockKey(key);
        }
        return false;
    }

    /**
     * Runs at the start of every public operation in its own session.
     */
    private void checkInit(){
        final Session s= SessionManager.createSession(mAlias);

        try{
            Result res = s.get("version");
            // a store without the entry was filled by a version that did not write it
            if(res==null || res.getInteger("version")!=STORE_CONTENT_VERSION){
                // Clears every entry, then writes the current version number so later calls keep
                // the data.
                s.removeAll();
                s.put("version", new Entry().setLong("version", STORE_CONTENT_VERSION));
            }

        }finally {
            s.close();
        }
    }
    /**
     * Per-key lock: blocks while another thread holds the same key; different keys do not block
     * each other.
     */
    private void lockKey(String key){
        synchronized (lockedKeys){
            // Checks the condition again after each wake, because notifyAll wakes every waiter and
            // another thread may take the key first. An interrupt does not end the wait; the
            // interrupt status is restored once the key is taken.
            boolean interrupted = false;
            while(lockedKeys.contains(key)){
                try {
                    lockedKeys.wait(LOCK_TIMEOUT);
                } catch (InterruptedException e) {
                    // keep waiting, remember the interrupt
                    interrupted = true;
                }
            }
            lockedKeys.add(key);
            if(interrupted){
                Thread.currentThread().interrupt();
            }
        }

    }
    /**
     * notifyAll wakes waiters on every key, and each rechecks its own key.
     */
    private void unlockKey(String key){
        synchronized (lockedKeys){
            lockedKeys.remove(key);
            lockedKeys.notifyAll();
        }
    }
}
