/*
 * Shows a dimmed overlay of square drop targets, one per Section, each standing for a DropSection.
 * initDnD registers the view as an import-only drop target. The inner listener shows the overlay
 * on dragEnter, hit-tests the pointer on dragOver so the target under it is drawn pressed, and on
 * drop imports right away into the selected section. If no section is selected, it parks the drop
 * until the next touch. setSections builds the partitions, onLayout fills their rects and
 * reassigns each background shape by place in its line, and onDraw paints them. Touch, a delayed
 * dragExit and the back button all hide the overlay and report onHide to the listener.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DataFlavor;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDEvent;
import de.brilaro.android.core.ui.dnd.DnDViewWrapper;
import de.brilaro.android.core.ui.dnd.DragSource;
import de.brilaro.android.core.ui.dnd.DragSourceAdapter;
import de.brilaro.android.core.ui.dnd.DropTarget;
import de.brilaro.android.core.ui.dnd.DropTargetListener;
import de.brilaro.android.core.ui.dnd.ExportHandler;
import de.brilaro.android.core.ui.dnd.ImportHandler;
import de.brilaro.android.core.ui.dnd.Transferable;
import de.brilaro.cewe.applib.core.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * use:
 *      public ViewDragTargets(Context context, Section... sections);
 *
 *      // and optionally for live changes
 *      public void setSections(List<Section> s);
 *      public void setSections(Section... s);
 *
 */
public class ViewDragTargets extends View {


    /**
     * Picks the background shape: the ends of a line, between them, or a target alone in its line.
     */
    public enum BGPosition {
        LEFT, CENTER, RIGHT, SINGLE;
    }

    public enum DropSection {
        BACKGROUND_FOR_ALL,
        BACKGROUND_FOR_ONE,

        APPLY_TO_LEFT_PAGE,
        APPLY_TO_RIGHT_PAGE,
        APPLY_TO_CURRENT_PAGE,

        APPLY_TO_ALL_PAGES,
        APPLY_TO_OUTER_PAGES,
        APPLY_TO_INNER_PAGES,
    }

    /**
     * A pos given here holds only until the first layout, because onLayout resets the position of
     * every partition.
     */
    public static class Section {
        BGPosition pos = null;
        Drawable d;
        DropSection s;
        public Section(DropSection s, Drawable d) {
            this.d = d;
            this.s = s;
        }

        public Section(DropSection s, Drawable d, BGPosition pos) {
            this(s, d);
            this.pos = pos;
        }
    }

    public interface ListenerViewDragTargets {
        void onShow(DnDEvent event);
        void onHide();
    }
    private ListenerViewDragTargets mListener;

    public void setListener(ListenerViewDragTargets listener) {
        this.mListener = listener;
    }

    private static final int TARGET_SIZE_DIP = 128;
    /**
     * Converted to pixels once, when the view is built.
     */
    private final int mTargetSize = UIProperties.dipToPix(TARGET_SIZE_DIP);
    /**
     * The selected target gets the pressed state and the others the enabled state; the section
     * drawables only look different if they react to these states.
     */
    private final int[] STATE_PRESSED  = { android.R.attr.state_pressed };
    private final int[] STATE_NORMAL = { android.R.attr.state_enabled };
    /**
     * Rebuilt by setSections with one entry per section in list order; onLayout fills in the
     * rects.
     */
    private List<Partition> mPartitions;
    private int mTargetMargin;
    private int mLineMargin;

    private List<DataFlavor> mAcceptedDataFlavors = new ArrayList<>();
    /**
     * Compared by identity in onDraw, so sections that share a DropSection are drawn pressed
     * together.
     */
    private DropSection mSelectedSection;

    /**
     * These three are set by drop() when no section was selected; the next onTouchEvent uses them
     * and then clears them.
     */
    private DragSource mLastDragSource;
    private DropTarget mLastDropTarget;
    private Transferable mLastTransferable;
    private IDragTargets mDragListener;



    /**
     * The rect is one mutable instance per partition and is overwritten on each layout.
     */
    private static class Partition {
        private final DropSection mSection;
        private final DrawableDropTargetBG mDrawable;
        private final Rect mRect;

        public Partition(DropSection section, DrawableDropTargetBG drawable) {
            this.mSection = section;
            this.mDrawable = drawable;
            this.mRect = new Rect();
        }

        public DropSection getSection() {
            return mSection;
        }

        public DrawableDropTargetBG getDrawable() {
            return mDrawable;
        }

        public Rect getRect(){
            return mRect; }
    }

    public ViewDragTargets(Context context, List<Section> sections) {
        super(context);
        mTargetMargin = UIProperties.dipToPix(1);
        mLineMargin = UIProperties.GetPadding();
        setSections(sections);
    }

    /**
     * Example with no explicit pos: three sections become LEFT, CENTER and RIGHT; two become LEFT
     * and RIGHT; one becomes SINGLE. An empty list gives no partitions.
     */
    public void setSections(List<Section> sections) {
        int targetCount = sections.size();
        mPartitions = new ArrayList<>(targetCount);
        for (int u=0;u<sections.size();u++){
            BGPosition pos = sections.get(u).pos;
            /* no pos value was given, so must be determined by position in list */
            if (pos==null) {
                if (u == 0) {
                    /* depends on how many views are to be displayed */
                    if (sections.size()>1){
                        pos = BGPosition.LEFT;
                    } else {
                        pos = BGPosition.SINGLE;
                    }
                } else if (u == sections.size() - 1) {
                    pos = BGPosition.RIGHT;
                } else {
                    pos = BGPosition.CENTER;
                }
            }
            Partition p = new Partition(sections.get(u).s, new DrawableDropTargetBG(getContext(), pos, sections.get(u).d));
            mPartitions.add(p);
        }
        // Rects are only filled in by the layout requested here, so the new partitions are not
        // hit-testable or drawn in place before then.
        requestLayout();
        invalidate();
    }

    public void setSections(Section ...s){
        setSections(Arrays.asList(s));
    }

    public ViewDragTargets(Context context, Section ...s) {
        this(context, Arrays.asList(s));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Dims the whole view with half-transparent black before the targets are drawn.
        canvas.drawColor(0x88000000);

        for (int i = 0; i < mPartitions.size(); i++) {
            Partition partition = mPartitions.get(i);
            boolean pressed = partition.getSection() == mSelectedSection;
            Drawable d = partition.getDrawable();
            d.setState(pressed ? STATE_PRESSED : STATE_NORMAL);
            // Bounds and state are applied on every draw, because layout may move the rects and
            // setPosition may swap the background drawable.
            d.setBounds(partition.getRect());
            d.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int targetCount = mPartitions.size();
        int lineCount;
        // Only one or two lines are chosen. Example at 1 px per dip: four 128 px targets with 1 px
        // gaps need 515 px, so a 480 px width gives two lines of ceil(4/2) = 2.
        if (mTargetSize * targetCount + mTargetMargin * (targetCount - 1) > getMeasuredWidth()) {
            lineCount = 2;
        } else {
            lineCount = 1;
        }

        if (lineCount <= 0) {
            return;
        }

        int elementsPerLine = (int) Math.ceil(((double) targetCount) / lineCount);
        // The line block is centred vertically: two lines need 2*(size+margin)-margin in height.
        int totalHeight = lineCount * (mTargetSize + mLineMargin) - mLineMargin;
        int currentY = getMeasuredHeight() / 2 - totalHeight / 2;
        int elemCounter = 0;
        int lineCenterX = getMeasuredWidth() / 2;

        do {
            // The last line may hold fewer targets: five targets on two lines give lines of 3 and
            // 2.
            int localElementsPerLine = Math.min(elementsPerLine, targetCount - elemCounter); //for last row
            int localTotalWidth = localElementsPerLine * (mTargetSize + mTargetMargin) - mTargetMargin;
            // Each line is centred on its own width, so a shorter last line is also centred.
            int currentX = lineCenterX - localTotalWidth / 2;
            for (int i = 0; i < localElementsPerLine; i++) {
                Partition p = mPartitions.get(elemCounter);
                p.getRect().set(currentX, currentY, currentX + mTargetSize, currentY + mTargetSize);
                currentX += mTargetSize + mTargetMargin;
                // The position is worked out again for each line, so shapes follow the line ends
                // and not the index in the section list.
                BGPosition pos = BGPosition.CENTER;
                if (i == 0) {
                    pos = localElementsPerLine > 1 ? BGPosition.LEFT : BGPosition.SINGLE;
                } else if (i < localElementsPerLine - 1) {
                    //center
                } else {
                    pos = BGPosition.RIGHT;
                }
                p.getDrawable().setPosition(pos);
                elemCounter++;
            }
            currentY += mLineMargin + mTargetSize;

        } while (elemCounter < targetCount);
    }

    /**
     * Wraps this view as a drop target that can import but never export. The accepted flavours are
     * copied from the handler for accepts(), and the listener is kept for droppedInSection. Until
     * this is called, the flavour list is empty and accepts() rejects everything.
     */
    public void initDnD(DnDContext dndContext, final ImportHandler importHandler, IDragTargets listener) {
        mDragListener = listener;
        DnDViewWrapper dw = new DnDViewWrapper(this, dndContext, false, 0) {
            @Override
            public ImportHandler getImportHandler() {
                return importHandler;
            }

            @Override
            public boolean canExport() {
                return false;
            }

            @Override
            public boolean canImport() {
                return true;
            }

            @Override
            public ExportHandler getExportHandler() {
                return null;
            }
        };

        mAcceptedDataFlavors.clear();
        for (DataFlavor df : importHandler.getSupportedDataFlavors()) {
            mAcceptedDataFlavors.add(df);
        }

        DnDListener dragTargetListener = new DnDListener();
        dw.setDropTargetListener(dragTargetListener);
        dw.setDragSourceListener(new DragSourceAdapter());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch hides the overlay. A parked drop is imported only if the touch lands on a
        // target, and only once: the touch uses it up, hit or miss.
        setSelectedSection((int)event.getX(), (int)event.getY());
        setVisibility(View.INVISIBLE);
        if (mListener!=null){
            mListener.onHide();
        }
        boolean rc;
        // Only a parked drop together with a hit target leads to an import; the listener hears the
        // section before the data is imported.
        if (mSelectedSection != null && mLastDropTarget!=null) {

            if(mDragListener != null) {
                mDragListener.droppedInSection(mSelectedSection);
            }
            // The parked drop is imported through its own target's handler, and the result decides
            // whether the touch is reported as handled.
            rc = mLastDropTarget.getImportHandler().importData(mLastDragSource, mLastDropTarget,mLastTransferable);

        } else {
            rc=false;
        }
        mLastDragSource = null;
        mLastDropTarget = null;
        mLastTransferable = null;
        return rc;
    }

    /**
     * Invalidates only when the selection actually changes: it becomes the hit section, or null
     * when nothing is hit.
     */
    private void setSelectedSection(int x, int y) {
        boolean found = false;
        for (int i = 0; i < mPartitions.size(); i++) {
            Partition partition = mPartitions.get(i);
            if (partition.getRect().contains(x, y)) {
                found = true;
                if (partition.getSection() != mSelectedSection) {
                    mSelectedSection = partition.getSection();
                    invalidate();
                }
            }
        }

        if (!found && mSelectedSection != null) {
            mSelectedSection = null;
            invalidate();
        }
    }


    private class DnDListener implements DropTargetListener {
        long dragStartTime = 0;
        /**
         * Milliseconds since dragEnter before an exit always hides the overlay.
         */
        final int TIME_AFTER_WHICH_VIEW_BECOMES_INVISIBLE = 2000;
        @Override
        public void dragEnter(final DnDEvent event) {
            dragStartTime = System.currentTimeMillis();
            setVisibility(View.VISIBLE);
            if (mListener!=null){
                mListener.onShow(event);
            }
        }

        @Override
        public void dragOver(DnDEvent event) {
            float x = event.getMotionEvent().getX();
            // Only y is shifted by getTop(); x is used as it arrives.
            float y = event.getMotionEvent().getY() - getTop();
            setSelectedSection((int) x, (int)y);

        }

        @Override
        public void dragExit(final DnDEvent event) {
            // Example: an exit 1500 ms after entering with nothing selected keeps the overlay
            // shown. An exit after 2500 ms, or with a section selected, hides it 500 ms later.
            long elapsedTimeSinceEntering = System.currentTimeMillis() - dragStartTime;
            if (mSelectedSection==null && elapsedTimeSinceEntering<TIME_AFTER_WHICH_VIEW_BECOMES_INVISIBLE){
                return;
            }
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVisibility(View.INVISIBLE);
                    if (mListener!=null){
                        mListener.onHide();
                    }
                }
            },500);
        }

        @Override
        public boolean drop(DnDEvent event) {
            boolean rc;
            // With nothing selected, the drop is parked and false is returned, so the next touch
            // on a target completes it.
            if (mSelectedSection == null) {
                //store the values, and wait for a click inside a ViewDragTarget to set them!
                mLastDragSource = event.getSource();
                mLastDropTarget = event.getTarget();
                mLastTransferable = event.getTransferable();
                rc = false;
            } else {
                if(mDragListener != null) {
                    mDragListener.droppedInSection(mSelectedSection);
                }
                rc = event.getTarget().getImportHandler().importData(event.getSource(), event.getTarget(), event.getTransferable());
            }
            return rc;
        }

        @Override
        public boolean accepts(DnDEvent event) {
            // Accepts when the transferable supports at least one flavour taken from the import
            // handler in initDnD.
            if (event.getTransferable() == null){
                return false;
            }
            for (DataFlavor df : mAcceptedDataFlavors) {
                if (event.getTransferable().isDataFlavorSupported(df)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void dropActionChanged(DnDEvent event) {
        }
    }


    /**
     * Draws a position-dependent background shape under the section's own drawable, and passes
     * bounds, state, alpha and colour filter on to both.
     */
    private static class DrawableDropTargetBG extends Drawable {
        private Context mContext;
        private BGPosition mPosition;
        private final Paint mPaintEnabled = new Paint();
        private Drawable mBgEnabled;
        private final Drawable mContent;

        public DrawableDropTargetBG(Context context, BGPosition position, Drawable content) {
            mPaintEnabled.setColor(Color.GREEN);
            mContent = content;
            mContext = context;
            setPosition(position);
        }

        public void setPosition(BGPosition position) {
            // Loads the shape resource again only when the position changes; the new drawable gets
            // its bounds and state on the next onDraw.
            if (mPosition!=null && mPosition==position){return;}
            switch (position) {
                case LEFT:
                    mBgEnabled = mContext.getResources().getDrawable(R.drawable.shape_drag_targets_left);
                    break;
                case CENTER:
                    mBgEnabled = mContext.getResources().getDrawable(R.drawable.shape_drag_targets_center);
                    break;
                case RIGHT:
                    mBgEnabled = mContext.getResources().getDrawable(R.drawable.shape_drag_targets_right);
                    break;
                default:
                    mBgEnabled = mContext.getResources().getDrawable(R.drawable.shape_drag_targets_single);
                    break;
            }
            mPosition = position;
        }

        @Override
        public void draw(Canvas canvas) {
            mBgEnabled.draw(canvas);
            mContent.draw(canvas);
        }

        @Override
        public void setAlpha(int i) {
            mBgEnabled.setAlpha(i);
            mContent.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mBgEnabled.setColorFilter(colorFilter);
            mContent.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.UNKNOWN;
        }

        @Override
        public void setBounds(Rect bounds) {
            super.setBounds(bounds);
            mBgEnabled.setBounds(bounds);
            mContent.setBounds(bounds);
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            mBgEnabled.setBounds(left, top, right, bottom);
            mContent.setBounds(left, top, right, bottom);
        }

        @Override
        public boolean setState(int[] stateSet) {
            mContent.setState(stateSet);
            // Reports only whether the background's appearance changed; the content's result is
            // ignored.
            return mBgEnabled.setState(stateSet);
        }
    }

    public interface IDragTargets {

        void droppedInSection(DropSection section);
    }

    /**
     * Returns true and clears the selection when the overlay was visible; returns false otherwise,
     * so the caller can handle back itself.
     */
    public boolean onBackButtonPress() {
        if (getVisibility()==VISIBLE){
            mSelectedSection = null;
            invalidate();
            setVisibility(INVISIBLE);
            if (mListener!=null){
                mListener.onHide();
            }
            return true;
        }
        return false;
    }
}
