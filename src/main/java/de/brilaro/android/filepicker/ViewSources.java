/*
 * Lists the available sources in one scroll-list widget, chosen by the root view type: a centred
 * grid with three columns of fixed-size tiles, or a horizontal strip. The FlattenOut type throws
 * NotYetImplementedException. setUpSourceAdapter fills the list from SourceManager.get() and
 * attaches a file-selection handler. A click on a tile looks up its source and passes it, with its
 * root directory, to the open-source listener. destroyView and onViewRemove release the adapter
 * when the view goes away.
 */
package de.brilaro.android.filepicker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ScrollListHorz;
import de.brilaro.android.fileselection.IFileSelection;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.core.lang.NotYetImplementedException;

import java.util.ArrayList;
import java.util.List;

import std.Destroyable;
import std.Optional;

public class ViewSources extends LayoutFrame implements IViewSources
{


    /**
     * The one list widget created in the constructor; every other method works through it.
     */
    private MVW_BasicScrollList<Adapter>                    mViewScrollList;
    private FilePickerViewSources.OnOpenSourceListener mOnOpenSourceListener;
    /**
     * Selection handler bound to the current SourceAdapter; setUpSourceAdapter replaces it.
     */
    private MCSHFileSelection                               mMCSHFileSelection;

    public ViewSources(final Context context, FilePickerSettings.ViewTypeRoot root)
    {
        super(context);
        switch (root.getType())
        {
            case CenteredGrid:
                MVW_GridVertFixedSize<Adapter> viewScrollGrid = new
                        MVW_GridVertFixedSize<Adapter>(context);
                int tileH = UIProperties.dipToPix(155.0F, 100.0F);
                // Tiles are 80% as wide as they are tall, e.g. a tile height of 300 px gives a
                // width of 240 px.
                int tileW = (int) (tileH * 0.8);
                viewScrollGrid.setDesiredSizeAndColumnCount(tileW, tileH, 3);
                viewScrollGrid.setPaddingBetweenChildreen(UIProperties.dipToPix(50.0F, 50.0F, 15.0F));
                // Keeps up to 100 child views in the recycler for reuse.
                viewScrollGrid.getModview().setNumberOfViewsToKeepInRecycler(100);
                int padding = UIProperties.GetPadding();
                viewScrollGrid.setPaddingLayout(padding, padding, padding, padding);
                mViewScrollList = viewScrollGrid;
                setGravity(Gravity.CENTER);
                addView(viewScrollGrid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case FlattenOut:
                throw new NotYetImplementedException();
            case ScrollListHorz:
                MVW_ScrollListHorz<Adapter> vert = new MVW_ScrollListHorz<>(context);
                vert.setBackgroundColor(context.getResources().getColor(R.color.filepicker_background_color));
                vert.setPaddingBetweenChildreen(UIProperties.dipToPix(1.0F));
                vert.setGravity(Gravity.FILL);
                mViewScrollList = vert;
                addView(mViewScrollList.getThis(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }

        // The adapter is cast to SourceAdapter at click time. Any Throwable, such as a failed cast
        // or an error from getRootDirectory, is shown in an error dialog instead of being thrown.
        mViewScrollList.getClickedHandler().registerListner((view, index) ->
        {
            try
            {
                final ISourceManager.ISource source = ((SourceAdapter) mViewScrollList.getAdapter()).getItem(index);
                if (mOnOpenSourceListener != null)
                {
                    mOnOpenSourceListener.onOpenSource(source, source.getRootDirectory());
                }
            }
            catch (Throwable t)
            {
                Dlg.fixShowError(getContext(), t, Optional.some(new DefaultSourceNameProvider()));
            }
        });
        mViewScrollList.setChildrenClickable(true);
    }


    @Override
    public List<Adapter> getAdapters()
    {
        // Returns a one-element list, or null (not an empty list) when no adapter is set.
        if(mViewScrollList != null && mViewScrollList.getAdapter() != null )
        {
            List<Adapter> list = new ArrayList<>();
            list.add(mViewScrollList.getAdapter());
            return list;
        }
        return null;
    }

    @Override
    public MVW_BasicScrollList getScrollList()
    {
        return mViewScrollList;
    }

    /**
     * Sets the graying of unavailable sources.
     * If the parameter <code>grayout</code> is true, all offline sources
     * are grayed out.
     */
    @Override
    public void setGrayoutOfflineSources(boolean grayout)
    {
        // Has an effect only once a SourceAdapter is installed; before that the call is ignored.
        Adapter adapter = mViewScrollList.getAdapter();
        if (adapter instanceof SourceAdapter)
        {
            ((SourceAdapter) adapter).setGrayoutOfflineSources(grayout);
        }

    }

    @Override
    public void setOnOpenSourceListener(FilePickerViewSources.OnOpenSourceListener onClickedFolderListener)
    {
        mOnOpenSourceListener = onClickedFolderListener;
    }

    @Override
    public void setPaddingLayout(int l, int t, int r, int b)
    {
        mViewScrollList.setPaddingLayout(l, t, r, b);
    }

    /**
     * Destroys the adapter if it is Destroyable but leaves it set on the list, and stops both this
     * view and the list from acting as scroll containers.
     */
    @Override
    public void destroyView()
    {
        if(mViewScrollList.getAdapter() != null && mViewScrollList.getAdapter() instanceof Destroyable)
        {
            ((Destroyable) mViewScrollList.getAdapter()).destroy();
        }
        mViewScrollList.getThis().setScrollContainer(false);
        this.setScrollContainer(false);

    }

    /**
     * Unlike destroyView, this also detaches the adapter from the list and removes the selection
     * handler from the modview.
     */
    @Override
    public void onViewRemove()
    {
        if(mViewScrollList.getAdapter() != null && mViewScrollList.getAdapter() instanceof Destroyable)
        {
            ((Destroyable) mViewScrollList.getAdapter()).destroy();
        }
        mViewScrollList.setAdapter(null);
        mViewScrollList.getModview().removeChildrenStateHandler(mMCSHFileSelection);
    }

    @Override
    public void setUpSourceAdapter(ContextProvider context, IFileSelection fs)
    {
        // Each call creates a new adapter from the global SourceManager.
        final SourceAdapter sourceAdapter = new SourceAdapter(context, SourceManager.get());

        // The previous handler belongs to the previous adapter, so it is detached and destroyed
        // before the new one is attached.
        if (mMCSHFileSelection != null)
        {
            mViewScrollList.getModview().removeChildrenStateHandler(mMCSHFileSelection);
            mMCSHFileSelection.destroy();
            mMCSHFileSelection = null;
        }
        mMCSHFileSelection = new MCSHFileSelection(mViewScrollList.getModview(), sourceAdapter, fs);
        mViewScrollList.getModview().addChildrenStateHandler(mMCSHFileSelection);
        mViewScrollList.setAdapter(sourceAdapter);
    }

    /**
     * This layout itself is the view to insert into the hierarchy.
     */
    @Override
    public View getView()
    {
        return this;
    }
}
