/*
 * Turns data source objects into list views. getViewType sorts an object into a kind by its entry
 * type and mime type. getView reuses the given view when it fits that kind, or asks the current
 * ViewCreator for a new one, then fills it, tells every registered listener and sets the shared
 * top padding. Video and folder views get a two-thread pool that destroy shuts down, along with
 * clearing the listeners. Creators, listeners and info providers can change at any time; the two
 * lists are copy-on-write, so they can be looped over while they change.
 */
package de.brilaro.android.datasourceviewgetter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilaro.wdg.bitmap.VideoCreatorQueue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import de.brilaro.android.core.ui.lifecycle.ViewPleaseWait;
import de.brilaro.android.views.FrameGetter;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.android.views.ViewVideo;
import de.brilaro.core.concurrent.ListeningExecutorService;
import de.brilaro.core.concurrent.MoreExecutors;

import std.Err;
import std.Optional;
import std.datasource.DTO;
import std.datasource.DataSourcePool;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.DTEntryType;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.DTMimeType;
import std.datasource.abstractions.dao.Id;

/**
 * The standard views of data source objects: pictures in {@link ViewImage2}, videos in
 * {@link ViewVideo} (three frames in turn), folders in {@link ViewDirectory}, other files by name.
 */
public class ImplDataSourceViewGetter implements IDataSourceViewGetter {
    /**
     * Frames at the start, at a third and at two thirds of the video, handed to every
     * FramesFromVideo made in getView.
     */
    private static final VideoCreatorQueue.VideoFrameIndex[] VIDEO_FRAMES = {
            VideoCreatorQueue.VideoFrameIndex.fromFraction(0),
            VideoCreatorQueue.VideoFrameIndex.fromFraction(0.33),
            VideoCreatorQueue.VideoFrameIndex.fromFraction(0.66)};

    private final Context mContext;
    private final DataSourcePool mPool;
    /**
     * Shared by all video and folder views this getter makes; destroy shuts it down.
     */
    private final ListeningExecutorService mExec = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));
    /**
     * Copy-on-write, so getView can loop over the listeners while others register or unregister,
     * even from inside a callback.
     */
    private final List<OnViewCreatedListener> mListeners = new CopyOnWriteArrayList<>();
    private ViewCreator mCreator = new DefaultCreator();
    private int mPaddingTop;
    /**
     * Read each time a picture view is bound: true fills the tile (fit outside), false fits the
     * whole picture inside.
     */
    private boolean mUseQuads = true;
    private DTMimeType.MimeType.Filter mDirectoryFilter;
    private final List<de.brilaro.android.views.IBitmapInfoProvider> mInfoProviders = new CopyOnWriteArrayList<>();

    public ImplDataSourceViewGetter(Context context, DataSourcePool pool) {
        mContext = context;
        mPool = pool;
    }

    /**
     * The default ignores the thread pool for folders; ViewDirectory loads its picture through its
     * own ViewImage2.
     */
    private final class DefaultCreator implements ViewCreator {
        @Override
        public View createViewImage(Context context) {
            return new ViewImage2(context);
        }

        @Override
        public View createViewVideo(Context context, ListeningExecutorService threadpool) {
            return new ViewVideo(context, threadpool);
        }

        @Override
        public View createViewDirectory(Context context, ListeningExecutorService threadpool) {
            return new ViewDirectory(context);
        }

        @Override
        public View createViewRegular(Context context) {
            // Cutting in the middle keeps both the start and the end of a long name visible on one
            // line.
            TextView t = new TextView(context);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine();
            t.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            return t;
        }

        @Override
        public View createViewLoadingPage(Context context) {
            return new ViewPleaseWait(context);
        }
    }

    /**
     * @param quads true: pictures fill square tiles; false: they keep their aspect ratio
     */
    public void setUseQuadsEnabled(boolean quads) {
        mUseQuads = quads;
    }

    @Override
    public ViewType getViewType(DTO dto) {
        // The entry type decides first, so a folder is a Directory whatever its mime type. After
        // that, only a Video or Other mime type changes the kind; any other mime type, or none
        // (null), gives Image.
        if (dto.get(DTEntryType.class).getOrNull() == DTEntryType.EntryType.Directory) {
            return ViewType.Directory;
        }
        DTMimeType.MimeType mime = dto.get(DTMimeType.class).getOrNull();
        if (mime == DTMimeType.MimeType.Video) {
            return ViewType.Video;
        }
        if (mime == DTMimeType.MimeType.Other) {
            return ViewType.Regular;
        }
        return ViewType.Image;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, DTO dto, View convertView, ViewGroup parent, boolean isSelected) {
        ViewType type = getViewType(dto);
        View v = convertView;
        boolean reused = v != null;
        switch (type) {
            case Directory:
                // A convert view is replaced only when it is missing, a picture view or a text
                // view; a view of any other kind is kept. setData then runs only on a
                // ViewDirectory, so a custom creator's own view is left for the listeners to fill.
                if (v == null || v instanceof ViewImage2 || v instanceof TextView) {
                    v = mCreator.createViewDirectory(mContext, mExec);
                }
                if (v instanceof ViewDirectory) {
                    ((ViewDirectory) v).setData(mPool, dto);
                }
                for (OnViewCreatedListener l : mListeners) {
                    l.onCreatedViewDirectory(v, position, dto, isSelected);
                }
                break;
            case Video:
                if (v == null || !(v instanceof ViewVideo)) {
                    v = mCreator.createViewVideo(mContext, mExec);
                }
                // A creator may return a view that is not a ViewVideo; then no frames are set and
                // only the listeners see it.
                if (v instanceof ViewVideo) {
                    try {
                        // get() throws when the object has no id; the view then shows its error
                        // state with an empty list instead of frames.
                        Id id = dto.get(DTId.class).get();
                        ((ViewVideo) v).setFrames(dto, new FrameGetter.FramesFromVideo(mPool, id, 300, VIDEO_FRAMES, null));
                    } catch (Err.ErrException e) {
                        ((ViewVideo) v).setViewStateToError(java.util.Collections.emptyList());
                    }
                }
                for (OnViewCreatedListener l : mListeners) {
                    l.onCreatedViewVideo(v, position, dto, isSelected);
                }
                break;
            case Regular:
                // Like the folder case: a text view is reused unless it is missing, a picture view
                // or a folder view.
                if (v == null || v instanceof ViewImage2 || v instanceof ViewDirectory) {
                    v = mCreator.createViewRegular(mContext);
                }
                if (v instanceof TextView) {
                    ((TextView) v).setText(dto.get(DTDisplayName.class).getOrNull());
                }
                for (OnViewCreatedListener l : mListeners) {
                    l.onCreatedViewRegular(v, position, dto, isSelected);
                }
                break;
            case Image:
            default:
                // A view is reused only if it is a ViewImage2 and not a ViewVideo. Otherwise a new
                // one is made and reused turns false, so listeners get onCreatedViewImage rather
                // than onReusingViewImage.
                if (!(v instanceof ViewImage2) || v instanceof ViewVideo) {
                    v = mCreator.createViewImage(mContext);
                    reused = false;
                }
                if (v instanceof ViewImage2) {
                    ViewImage2 img = (ViewImage2) v;
                    // The scale type is set on every bind, so a reused view follows the current
                    // mUseQuads.
                    if (mUseQuads) {
                        img.setScaleTypeFitOutside();
                    } else {
                        img.setScaleTypeFitInside();
                    }
                    img.setImageAsync(mPool, dto);
                    img.setSelected(isSelected);
                }
                for (OnViewCreatedListener l : mListeners) {
                    if (reused) {
                        l.onReusingViewImage(v, position, Optional.some(dto), isSelected);
                    } else {
                        l.onCreatedViewImage(v, position, Optional.some(dto), isSelected);
                    }
                }
                break;
        }
        // Runs for every kind after the listeners, changing only the top padding; for a
        // ViewDirectory this replaces the top padding it set itself, and it also replaces any top
        // padding a listener set.
        v.setPadding(v.getPaddingLeft(), mPaddingTop, v.getPaddingRight(), v.getPaddingBottom());
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getLoadingView(View convertView, ViewGroup parent) {
        // Any non-null convert view is reused without a kind check; listeners always get false for
        // isSelected.
        View v = convertView != null ? convertView : mCreator.createViewLoadingPage(mContext);
        for (OnViewCreatedListener l : mListeners) {
            l.onCreatedViewLoadingPage(v, false);
        }
        return v;
    }

    @Override
    public void registerListener(OnViewCreatedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(OnViewCreatedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setViewCreator(ViewCreator creator) {
        // Null restores the default creator, so mCreator is never null in getView.
        mCreator = creator == null ? new DefaultCreator() : creator;
    }

    @Override
    public void setPaddingTop(int paddingTop) {
        mPaddingTop = paddingTop;
    }

    @Override
    public void setViewDirectoryMimeTypeFilter(DTMimeType.MimeType.Filter filter) {
        mDirectoryFilter = filter;
    }

    /**
     * Adds providers that explain pictures which could not be shown (info button of the views that
     * show errors); view creators and listeners read them with {@link #getCustomInfoProviders()}.
     */
    public void addCustomInfoProvider(List<de.brilaro.android.views.IBitmapInfoProvider> providers) {
        if (providers != null) {
            mInfoProviders.addAll(providers);
        }
    }

    public List<de.brilaro.android.views.IBitmapInfoProvider> getCustomInfoProviders() {
        // A read-only view of the live list, so providers added later show up in it.
        return java.util.Collections.unmodifiableList(mInfoProviders);
    }

    @Override
    public void destroy() {
        // After this, getView notifies no listener; shutdownNow also tries to stop the pool's
        // running tasks.
        mListeners.clear();
        mExec.shutdownNow();
    }
}
