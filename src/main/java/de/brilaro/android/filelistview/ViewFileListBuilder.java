/*
 * Assembles a scrolling file view. build makes a fresh view getter over the source manager's pool,
 * picks a fixed-size grid or a vertical list, applies the layout properties, and wraps the file
 * list in an adapter that puts the optional header and footer around the files. The adapter
 * listens to the file list and refreshes the list on each change. The returned ViewFileList passes
 * view listeners on to the getter; its destroy detaches the adapter and frees the list and the
 * getter. The setters only record choices, so they must come before build, and each build call
 * makes separate objects.
 */
package de.brilaro.android.filelistview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.core.ui.mvw.widgets.MVW_BasicScrollList;
import de.brilaro.android.core.ui.mvw.widgets.MVW_ExperienceVert;
import de.brilaro.android.core.ui.mvw.widgets.MVW_GridVertFixedSize;
import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;
import de.brilaro.android.datasourceviewgetter.ImplDataSourceViewGetter;
import de.brilaro.android.filelist.FileList;
import de.brilaro.android.sourcemanager.SM;

import std.datasource.DTO;

/**
 * Builds the view of a {@link FileList}: a vertical grid of equal cells
 * ({@link #setViewTypeGridVert()}, the default) or a vertical list whose pictures keep their
 * aspect ratio ({@link #setViewTypeExperienceVert()}). An optional header comes before the files
 * and an optional footer after them, each as an item of the list (in the grid: a cell). The view
 * follows the changes of the file list.
 *
 * @param <T> the kind of the objects of the list
 */
public class ViewFileListBuilder<T extends DTO> {

    /**
     * The layout of the view: background, paddings, and the cells of the grid.
     */
    public static class FileListLayoutProperties {
        private int mBackgroundColor = Color.TRANSPARENT;
        /**
         * Defaults are given in dp and turned into pixels when the properties are made: 8 dp
         * around the content, 4 dp between cells.
         */
        private int mPaddingHorizontal = UIProperties.dipToPix(8);
        private int mPaddingVertical = UIProperties.dipToPix(8);
        private int mPaddingBetweenChildren = UIProperties.dipToPix(4);
        private boolean mClipToPadding = true;
        private int mDesiredItemCount = 3;
        private float mAspectRatio = 1f;

        public void setBackgroundColor(int color) {
            mBackgroundColor = color;
        }

        public void setPaddingLayout(int padding) {
            mPaddingHorizontal = padding;
            mPaddingVertical = padding;
        }

        public void setPaddingLayoutHorizontal(int padding) {
            mPaddingHorizontal = padding;
        }

        public void setPaddingLayoutVertical(int padding) {
            mPaddingVertical = padding;
        }

        public void setPaddingBetweenChildren(int padding) {
            mPaddingBetweenChildren = padding;
        }

        public void setClipToPadding(boolean clip) {
            mClipToPadding = clip;
        }

        /**
         * @param count       the number of columns of the grid
         * @param aspectRatio width / height of a cell
         */
        public void setDesiredItemCountAndAspectRatio(int count, float aspectRatio) {
            // Counts below 1 become 1, so 0 columns gives one column; the aspect ratio is stored
            // as given.
            mDesiredItemCount = Math.max(1, count);
            mAspectRatio = aspectRatio;
        }

        public int getBackgroundColor() {
            return mBackgroundColor;
        }

        public int getPaddingHorizontal() {
            return mPaddingHorizontal;
        }

        public int getPaddingVertical() {
            return mPaddingVertical;
        }

        public int getPaddingBetweenChildren() {
            return mPaddingBetweenChildren;
        }

        public boolean isClipToPadding() {
            return mClipToPadding;
        }

        public int getDesiredItemCount() {
            return mDesiredItemCount;
        }

        public float getAspectRatio() {
            return mAspectRatio;
        }
    }

    private enum Type {
        GridVert,
        ExperienceVert
    }

    private final Context mContext;
    private final FileList<T> mFileList;
    private Type mType = Type.GridVert;
    private IDataSourceViewGetter.ViewCreator mViewCreator;
    private FileListLayoutProperties mProps = new FileListLayoutProperties();
    private View mHeader;
    private View mFooter;

    public ViewFileListBuilder(Context context, FileList<T> fileList) {
        mContext = context;
        mFileList = fileList;
    }

    public ViewFileListBuilder<T> setViewTypeGridVert() {
        mType = Type.GridVert;
        return this;
    }

    public ViewFileListBuilder<T> setViewTypeExperienceVert() {
        mType = Type.ExperienceVert;
        return this;
    }

    /**
     * @param creator makes the views of the files (null: the standard views)
     */
    public ViewFileListBuilder<T> setViewCreator(IDataSourceViewGetter.ViewCreator creator) {
        mViewCreator = creator;
        return this;
    }

    public ViewFileListBuilder<T> setFileListLayoutProperties(FileListLayoutProperties props) {
        // Null brings back the defaults, so build never reads a null mProps.
        mProps = props == null ? new FileListLayoutProperties() : props;
        return this;
    }

    public ViewFileListBuilder<T> setHeader(View header) {
        mHeader = header;
        return this;
    }

    public ViewFileListBuilder<T> setFooter(View footer) {
        mFooter = footer;
        return this;
    }

    public IViewFileList build() {
        // Each build gets its own getter, so its two-thread pool belongs to the returned view and
        // ends with that view's destroy.
        ImplDataSourceViewGetter getter = new ImplDataSourceViewGetter(mContext, SM.getDSP());
        if (mViewCreator != null) {
            getter.setViewCreator(mViewCreator);
        }
        MVW_BasicScrollList<BaseAdapter> list;
        if (mType == Type.ExperienceVert) {
            // In the list layout, pictures keep their aspect ratio instead of filling square
            // tiles.
            getter.setUseQuadsEnabled(false);
            list = new MVW_ExperienceVert<>(mContext);
        } else {
            MVW_GridVertFixedSize<BaseAdapter> grid = new MVW_GridVertFixedSize<>(mContext);
            // Column count and aspect ratio are used only by the grid; the list layout ignores
            // them.
            grid.setDesiredColumnsCountAndAspectRatio(mProps.getDesiredItemCount(), mProps.getAspectRatio());
            list = grid;
        }
        list.setBackgroundColor(mProps.getBackgroundColor());
        list.setPaddingBetweenChildreen(mProps.getPaddingBetweenChildren());
        // The horizontal padding goes left and right, the vertical padding top and bottom.
        list.setPaddingLayout(mProps.getPaddingHorizontal(), mProps.getPaddingVertical(),
                mProps.getPaddingHorizontal(), mProps.getPaddingVertical());
        list.setClipToPadding(mProps.isClipToPadding());
        list.setChildrenClickable(true);
        // The adapter registers itself on the file list here, so the built view stays attached to
        // the file list until destroy.
        FileListAdapter<T> adapter = new FileListAdapter<>(mFileList, getter, mHeader, mFooter);
        list.setAdapter(adapter);
        return new ViewFileList<>(list, adapter, getter);
    }

    /**
     * The items: the header, the files, the footer.
     */
    static final class FileListAdapter<T extends DTO> extends MVAbsAdapter implements IAdapterViewSize {
        /**
         * Header and footer get the view types after the getter's five kinds (5 and 6). So the
         * list never hands a header or footer view to the getter as a view to reuse, and never
         * hands a file view back as the header.
         */
        private static final int TYPE_HEADER = IDataSourceViewGetter.ViewType.values().length;
        private static final int TYPE_FOOTER = TYPE_HEADER + 1;

        private final FileList<T> mFileList;
        private final ImplDataSourceViewGetter mGetter;
        private final View mHeader;
        private final View mFooter;
        /**
         * Kept in a field because a method reference makes a new object each time it is evaluated;
         * unregistering needs the very object that was registered.
         */
        private final FileList.OnChangedListener mOnChanged = this::notifyDataSetChanged;

        FileListAdapter(FileList<T> fileList, ImplDataSourceViewGetter getter, View header, View footer) {
            mFileList = fileList;
            mGetter = getter;
            mHeader = header;
            mFooter = footer;
            mFileList.registerListener(mOnChanged);
        }

        private int headerCount() {
            return mHeader == null ? 0 : 1;
        }

        @Override
        public int getCount() {
            // E.g. a header, 10 files and a footer give 12 items.
            return headerCount() + mFileList.size() + (mFooter == null ? 0 : 1);
        }

        /**
         * @return the object of the file, or null for the header and the footer
         */
        @Override
        public T getItem(int position) {
            // In that example, position 0 is the header and positions 1 to 10 are files 0 to 9.
            // Position 11 gives index 10, which is out of range, so null marks the footer.
            int i = position - headerCount();
            return i >= 0 && i < mFileList.size() ? mFileList.get(i) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, so they shift when a header is present or the files change.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_FOOTER + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The header is checked before getItem because its position also gives null, which
            // would read as the footer.
            if (mHeader != null && position == 0) {
                return TYPE_HEADER;
            }
            T item = getItem(position);
            if (item == null) {
                return TYPE_FOOTER;
            }
            // Files use the ordinal of their kind, 0 to 4.
            return mGetter.getViewType(item).ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Header and footer are returned as given, whatever convertView holds.
            if (mHeader != null && position == 0) {
                return mHeader;
            }
            T item = getItem(position);
            if (item == null) {
                return mFooter;
            }
            // The getter gets the index within the file list, not the adapter position, so
            // listeners see file positions; isSelected is always false here.
            return mGetter.getView(position - headerCount(), item, convertView, parent, false);
        }

        @Override
        public View getSize(int position, View convertView, ViewGroup parent) {
            // Sizes are measured on the same views that getView returns.
            return getView(position, convertView, parent);
        }

        void destroy() {
            // Undoes the registration from the constructor, so the adapter no longer hears
            // changes.
            mFileList.unregisterListener(mOnChanged);
        }
    }

    /**
     * The built view.
     */
    static final class ViewFileList<T extends DTO> implements IViewFileList {
        private final MVW_BasicScrollList<BaseAdapter> mList;
        private final FileListAdapter<T> mAdapter;
        private final ImplDataSourceViewGetter mGetter;

        ViewFileList(MVW_BasicScrollList<BaseAdapter> list, FileListAdapter<T> adapter, ImplDataSourceViewGetter getter) {
            mList = list;
            mAdapter = adapter;
            mGetter = getter;
        }

        @Override
        public View getView() {
            return mList;
        }

        @Override
        public void registerListener(IDataSourceViewGetter.OnViewCreatedListener listener) {
            mGetter.registerListener(listener);
        }

        @Override
        public void unregisterListener(IDataSourceViewGetter.OnViewCreatedListener listener) {
            mGetter.unregisterListener(listener);
        }

        @Override
        public void scrollTo(int x, int y) {
            // snapTo receives the negated coordinates: scrollTo(0, 200) becomes snapTo(0, -200).
            mList.snapTo(-x, -y);
        }

        @Override
        public void destroy() {
            // The adapter is detached first, so a later change of the file list no longer reaches
            // the destroyed list; the getter goes last, clearing its listeners and shutting down
            // its pool.
            mAdapter.destroy();
            mList.destroy();
            mGetter.destroy();
        }
    }
}
