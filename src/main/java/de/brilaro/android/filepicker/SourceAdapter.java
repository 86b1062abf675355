/*
 * Shows the source manager's visible sources as rows in a list, each with a name and an icon that
 * reflects whether the source is online. Every notify call first rebuilds the list snapshot from
 * the source manager and then informs observers. A row takes its status from the source's
 * last-known value if there is one. Otherwise it starts an asynchronous check and applies the
 * result on the main thread only if the row is still bound to the same source. The constructor
 * registers a login-status listener that refreshes the list, and destroy() must be called to
 * unregister it.
 */
package de.brilaro.android.filepicker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.datasourceviewgetter.Utils;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.ISourceManager.ISource;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.views.filepicker.IconFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import std.Destroyable;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

class SourceAdapter extends MVAbsAdapter implements Destroyable, IAdapterViewSize, IAdapterId {

    private final ISourceManager                        mSM;
    private       ContextProvider                       mContextProvider;
    private       List<ISource>                         mListSources         = new ArrayList<>();
    /**
     * Maps each row view to the source it was last bound to, so that asynchronous results can
     * detect a recycled view. Weak keys let the entries disappear once the views are garbage
     * collected.
     */
    private final Map<ViewSource, ISource>              mBoundSources        = new WeakHashMap<>();
    /**
     * Affects only sources with a last-known status. When false, a known-offline source is drawn
     * with the online icon. The asynchronous path ignores this flag.
     */
    private       boolean                               mGrayoutOfflineSources
                                                                               = false;
    private final ISourceManager.OnLoginStatusChangedListener
                                                        mOnLoginStatusChangedListener;


    SourceAdapter(final ContextProvider cp, final ISourceManager sm) {
        mSM = sm;
        mContextProvider = cp;
        updateList();

        // The listener ignores which source changed. It invalidates the whole adapter, and the
        // overridden notifyDataSetInvalidated() rebuilds the list before observers are told.
        mOnLoginStatusChangedListener = SM.get().registerOnLoginStatusChangedListener(
                (source, loggedIn) -> notifyDataSetInvalidated());
    }

    public boolean isGrayoutOfflineSources() {
        return mGrayoutOfflineSources;
    }

    public void setGrayoutOfflineSources(boolean grayout) {
        mGrayoutOfflineSources = grayout;
    }

    @Override
    public void notifyDataSetChanged() {
        // The list is rebuilt before super is called so observers that react by calling getCount()
        // or getItem() already see the new snapshot.
        updateList();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        updateList();
        super.notifyDataSetInvalidated();
    }

    @Override
    public void notifyDataSetAdded() {
        updateList();
        super.notifyDataSetAdded();
    }

    /**
     * Keeps the order of getSources() and drops sources that are not visible. A new list is built
     * and the field is swapped in one step, so no partially filtered list is ever seen.
     */
    private void updateList() {
        final List<ISource> list = new ArrayList<>();

        for (ISource source : mSM.getSources()) {
            if (source.isVisible()) {
                list.add(source);
            }
        }

        mListSources = list;
    }

    @Override
    public int getCount() {
        return mListSources.size();
    }

    @Override
    public ISource getItem(int position) {
        return mListSources.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so the same source gets a different id when sources before
        // it appear or disappear.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1; // legt fest, dass alle Items den gleichen Typ haben...
    }

    @Override
    public int getItemViewType(int position) {
        return 0; // ... das erlaubt recycling
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return getView(position, convertView, parent, false);
    }

    public View getView(final int position, final View convertView, final ViewGroup parent,
                        boolean deactivateDto) {
        ViewSource layout;
        if (convertView == null) {
            layout = new ViewSource(parent.getContext());
            layout.getIco(0);
        } else {
            layout = (ViewSource) convertView;
        }

        // Used by getSize() for measuring. The view is returned unbound, so a recycled view still
        // shows whatever it held before.
        if (deactivateDto) {
            return layout;
        }

        final ISource source = getItem(position);
        // Records the latest binding before any asynchronous work starts. The callback below
        // compares against this entry.
        mBoundSources.put(layout, source);

        layout.setToLoadingAll();
        layout.setText(parent.getContext().getText(source.getResIdName()));

        Optional<Boolean> online = source.isOnlineLastKnown();

        if (online.isPresent()) {
            // Example: with graying out off and a last-known value of false, the expression is
            // false || true, which gives true, so the online icon is shown.
            setStatusImage(parent, layout, source, online.get() || !isGrayoutOfflineSources());
        } else {
            final ViewSource finalLayout = layout;
            source.isOnline(mContextProvider).whenDone(Exec.inMain(), result -> {
                // Identity check. If the view was recycled for another position before the check
                // finished, the map points to a different source and the result is dropped. A
                // failed check counts as offline.
                if (mBoundSources.get(finalLayout) == source) {
                    setStatusImage(parent, finalLayout, source, result.isOk() && result.get());
                }
                return Result.none();
            });
        }


        return layout;
    }

    /**
     * Colorable icons are tinted online or offline by Utils. Icons that may not be tinted are
     * drawn white at 40 dp and are told apart only by alpha, 1.0 for online and 0.4 for offline.
     */
    private void setStatusImage(ViewGroup parent, ViewSource layout, ISource source,
                                boolean online) {
        if (online) {
            if (!source.isIconForbiddenToBeColored()) {
                layout.getIco(0).setImage(
                        Utils.colorBitmapOnline(parent.getContext(), source.getResIdIcon()));
                layout.getIco(0).setAlpha(1.0f);
            } else {
                Bitmap bitmap = IconFactory
                        .createIconSimple(parent.getContext(), UIProperties.dipToPix(40), Color.WHITE,
                                source.getResIdIcon());
                layout.getIco(0).setImage(bitmap);
                layout.getIco(0).setAlpha(1.0f);
            }
        } else {
            if (!source.isIconForbiddenToBeColored()) {
                layout.getIco(0).setImage(
                        Utils.colorBitmapOffline(parent.getContext(), source.getResIdIcon())
                );
            } else {
                Bitmap bitmap = IconFactory
                        .createIconSimple(parent.getContext(), UIProperties.dipToPix(40), Color.WHITE,
                                source.getResIdIcon());
                layout.getIco(0).setImage(bitmap);
                layout.getIco(0).setAlpha(0.4f);
            }
        }
    }

    @Override
    public void destroy() {
        SM.get().unregisterListener(mOnLoginStatusChangedListener);
    }

    @Override
    public View getSize(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, true);
    }

    @Override
    public Result<Id, DSErr> getId(int position) {
        // A null entry maps to ResourceNotFound. Any Throwable from getRootDirectory() becomes an
        // error result through DSErr.auto.
        if (getItem(position) == null) {
            return Result.err(new DSErr(DSErr.DSErrType.ResourceNotFound));
        }
        try {
            return Result.ok(getItem(position).getRootDirectory());
        } catch (Throwable t) {
            return Result.err(DSErr.auto(t));
        }
    }
}
