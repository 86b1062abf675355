/*
 * Shows the available file sources in two views inflated from one layout: a grid of local sources
 * and a list of online sources, each backed by its own adapter built from SM.get().
 * setUpSourceAdapter must run first, since it installs both adapters and the click handlers that
 * pass the tapped source and its root directory to the listener stored by setOnOpenSourceListener.
 * Before that call, getAdapters returns an empty list. destroyView, also reached through
 * onViewRemove, frees adapters that implement Destroyable.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SM;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import std.Destroyable;
import std.Optional;

public class ViewSourcesLocalOnlineSeperated extends LayoutFrame implements IViewSources {
    private GridView viewLocalSources;
    private ListView viewOnlineSources;
    private LinearLayout mainLayout;
    /**
     * Stays null until setOnOpenSourceListener is called, and clicks made while it is null are
     * ignored.
     */
    private FilePickerViewSources.OnOpenSourceListener mOnOpenSourceListener;
    private MVW_BasicScrollList<Adapter> mViewScrollListLocalSources;


    public ViewSourcesLocalOnlineSeperated(Context context) {
        super(context);
        init(context);
    }

    public ViewSourcesLocalOnlineSeperated(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    public ViewSourcesLocalOnlineSeperated(Context context, AttributeSet atts, int i) {
        super(context, atts, i);
        init(context);
    }

    private void init(Context context) {
        // Inflating with a null parent drops the root's XML layout params, so MATCH_PARENT params
        // are given explicitly when the layout is added.
        mainLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.viewsourcelocalonline, null);
        addView(mainLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        viewLocalSources = (GridView) mainLayout.findViewById(R.id.offlineSources);
        viewOnlineSources = (ListView) mainLayout.findViewById(R.id.onlineSources);
    }

    @Override
    public void setGrayoutOfflineSources(boolean b) {

    }

    @Override
    public List<Adapter> getAdapters() {
        List<Adapter> returnAdapter = new ArrayList<Adapter>();
        // The online adapter comes first and the local one second; a view without an adapter is
        // skipped, so the list holds zero, one or two entries.
        if (viewOnlineSources != null && viewOnlineSources.getAdapter() != null) returnAdapter.add(viewOnlineSources.getAdapter());
        if (viewLocalSources != null && viewLocalSources.getAdapter() != null) returnAdapter.add(viewLocalSources.getAdapter());
        return returnAdapter;
    }

    @Override
    public void setOnOpenSourceListener(FilePickerViewSources.OnOpenSourceListener listener) {
        mOnOpenSourceListener = listener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setPaddingLayout(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Nullable
    @Override
    public MVW_BasicScrollList getScrollList() {
        return null;
    }

    @Override
    public void destroyView() {
        // An adapter is destroyed only if it implements Destroyable; other adapters are left
        // untouched.
        if (viewOnlineSources.getAdapter() != null && viewOnlineSources.getAdapter() instanceof Destroyable)
            ((Destroyable) viewOnlineSources.getAdapter()).destroy();

        if (viewLocalSources.getAdapter() != null && viewLocalSources.getAdapter() instanceof Destroyable)
            ((Destroyable) viewLocalSources.getAdapter()).destroy();
    }

    @Override
    public void onViewRemove() {
        // Removing this view runs the same adapter cleanup as destroyView.
        destroyView();
    }


    @Override
    public void setUpSourceAdapter(ContextProvider contextProvider, IFileSelection fileSelection) {

        // Each call replaces both adapters and both click handlers; the old adapters are not
        // destroyed here.
        viewLocalSources.setAdapter(new SourceAdapterLocal(SM.get()));
        viewOnlineSources.setAdapter(new SourceAdapterOnline(contextProvider ,SM.get()));

        viewLocalSources.setOnItemClickListener((adapterView, view, i, l) -> {
            try {
                // The cast holds because this handler is only installed together with the
                // SourceAdapterLocal set above; i is the tapped position.
                ISourceManager.ISource item = ((SourceAdapterLocal) viewLocalSources.getAdapter()).getItem(i);
                // The source is opened only when the row id l passed by the grid equals the item's
                // getResIdName(); on a mismatch, the click does nothing.
                if (mOnOpenSourceListener != null && item.getResIdName() == l)
                    mOnOpenSourceListener.onOpenSource(item, item.getRootDirectory());
            } catch (Throwable e) {
                // Any Throwable from lookup or opening is shown as an error dialog instead of
                // escaping the click callback.
                Dlg.fixShowError(getContext(), e, Optional.some(new DefaultSourceNameProvider()));
            }
        });

        viewOnlineSources.setOnItemClickListener((adapterView, view, i, l) -> {
            try {
                // Mirrors the local handler but reads from the SourceAdapterOnline, applying the
                // same id check and error dialog.
                ISourceManager.ISource item = ((SourceAdapterOnline) viewOnlineSources.getAdapter()).getItem(i);
                if (mOnOpenSourceListener != null && item.getResIdName() == l)
                    mOnOpenSourceListener.onOpenSource(item, item.getRootDirectory());
            } catch (Throwable e) {
                Dlg.fixShowError(getContext(), e, Optional.some(new DefaultSourceNameProvider()));
            }
        });
    }
}
