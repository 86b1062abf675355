package de.brilaro.android.filepicker;

import de.brilaro.android.datasourceviewgetter.IDataSourceViewGetter;

/**
 * How a file picker looks: the view of the sources (root) and the view of the files.
 */
public final class FilePickerSettings {
    private FilePickerSettings() {
    }

    /**
     * The order of the files.
     */
    public enum Sorting {
        LastModifiedAscedning,
        LastModifiedDescending,
        NameAscending
    }

    public enum RootType {
        CenteredGrid,
        ScrollListHorz,
        FlattenOut
    }

    public enum FilesType {
        GridVertFixedSize,
        ExperienceVert,
        ScrollListHorz
    }

    /**
     * The view of the sources.
     */
    public abstract static class ViewTypeRoot {
        private final RootType mType;

        ViewTypeRoot(RootType type) {
            mType = type;
        }

        public RootType getType() {
            return mType;
        }
    }

    /**
     * The sources in a centred grid.
     */
    public static final class VTR_CenteredGrid extends ViewTypeRoot {
        VTR_CenteredGrid() {
            super(RootType.CenteredGrid);
        }

        public static final class Builder {
            public VTR_CenteredGrid create() {
                return new VTR_CenteredGrid();
            }
        }
    }

    /**
     * The sources in a horizontal list.
     */
    public static final class VTR_ScrollListHorz extends ViewTypeRoot {
        VTR_ScrollListHorz() {
            super(RootType.ScrollListHorz);
        }

        public static final class Builder {
            public VTR_ScrollListHorz create() {
                return new VTR_ScrollListHorz();
            }
        }
    }

    /**
     * The folders of all sources at once, each with its first files.
     */
    public static final class VTR_FlattenOut extends ViewTypeRoot {
        VTR_FlattenOut() {
            super(RootType.FlattenOut);
        }

        public static final class Builder {
            public VTR_FlattenOut create() {
                return new VTR_FlattenOut();
            }
        }
    }

    /**
     * The view of the files.
     */
    public abstract static class ViewTypeFiles {
        private final FilesType mType;
        private boolean mReloadAdapter;

        ViewTypeFiles(FilesType type) {
            mType = type;
        }

        public FilesType getType() {
            return mType;
        }

        /**
         * @return true: a new adapter is made for every folder, also the one shown
         */
        public boolean getReloadAdapter() {
            return mReloadAdapter;
        }

        void setReloadAdapter(boolean reload) {
            mReloadAdapter = reload;
        }
    }

    /**
     * A scrolling view of files with an order and a place to start.
     */
    public abstract static class VTF_Scroll extends ViewTypeFiles {
        public enum ScrollStartMode {
            Beginning,
            End
        }

        Sorting mSorting = Sorting.LastModifiedDescending;
        ScrollStartMode mScrollStartMode = ScrollStartMode.Beginning;
        IDataSourceViewGetter.OnViewCreatedListener mSourceViewGetterListener;

        VTF_Scroll(FilesType type) {
            super(type);
        }

        public Sorting getSorting() {
            return mSorting;
        }

        public IDataSourceViewGetter.OnViewCreatedListener getOnViewCreatedListener() {
            return mSourceViewGetterListener;
        }

        /**
         * The settings shared by the builders of scrolling views.
         */
        @SuppressWarnings("unchecked")
        public abstract static class Builder<B extends Builder<B, T>, T extends VTF_Scroll> {
            protected final T mBuilt;

            protected Builder(T built) {
                mBuilt = built;
            }

            public B setSorting(Sorting sorting) {
                mBuilt.mSorting = sorting;
                return (B) this;
            }

            public B setScrollStartMode(ScrollStartMode mode) {
                mBuilt.mScrollStartMode = mode;
                return (B) this;
            }

            public B setViewGetterListener(IDataSourceViewGetter.OnViewCreatedListener listener) {
                mBuilt.mSourceViewGetterListener = listener;
                return (B) this;
            }

            public B setReloadAdapter(boolean reload) {
                mBuilt.setReloadAdapter(reload);
                return (B) this;
            }

            public T create() {
                return mBuilt;
            }
        }
    }

    /**
     * The files in a vertical grid of square tiles.
     */
    public static final class VTF_GridVertFixedSize extends VTF_Scroll {
        int mDesiredSize;

        VTF_GridVertFixedSize(int desiredSize) {
            super(FilesType.GridVertFixedSize);
            mDesiredSize = desiredSize;
        }

        public static final class Builder extends VTF_Scroll.Builder<Builder, VTF_GridVertFixedSize> {
            /**
             * @param desiredSize the wanted edge length of a tile in pixels
             */
            public Builder(int desiredSize) {
                super(new VTF_GridVertFixedSize(desiredSize));
            }
        }
    }

    /**
     * The files in a vertical list, each picture in its own aspect ratio.
     */
    public static final class VTF_ExperienceVert extends VTF_Scroll {
        private IDataSourceViewGetter.ViewCreator mViewCreator;

        VTF_ExperienceVert() {
            super(FilesType.ExperienceVert);
        }

        public IDataSourceViewGetter.ViewCreator getViewCreator() {
            return mViewCreator;
        }

        public static final class Builder extends VTF_Scroll.Builder<Builder, VTF_ExperienceVert> {
            public Builder() {
                super(new VTF_ExperienceVert());
            }

            public Builder setViewCreator(IDataSourceViewGetter.ViewCreator creator) {
                mBuilt.mViewCreator = creator;
                return this;
            }
        }
    }

    /**
     * The files in a horizontal list.
     */
    public static final class VTF_ScrollListHorz extends VTF_Scroll {
        VTF_ScrollListHorz() {
            super(FilesType.ScrollListHorz);
        }

        public static final class Builder extends VTF_Scroll.Builder<Builder, VTF_ScrollListHorz> {
            public Builder() {
                super(new VTF_ScrollListHorz());
            }
        }
    }
}
