/*
 * Supplies the project engine view's drag-and-drop preview and starts a drag for the area the
 * touch engine marks for swapping. Each touch event is copied into mLastEvent. When a swap starts,
 * the area's emptiness is checked, and if it has content that copy goes to the registered
 * drag-start listener. getDnDView then builds the preview for that area. HTML areas reuse one
 * shared text box, styled from the first font, colour, size and alignment of the text and placed
 * in a reusable layout with any entangled drawings. Image and SVG areas get a fresh preview drawn
 * by the render engine at a fixed 96 dip height.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brilaro.wdg.ITypeface;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDAbleView;
import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterTextboxes;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewTextbox;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaSVG;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.html.Alignment;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidCanvas;
import de.brilaro.wdg.android.AndroidGraphics;

import std.datasource.DataSourcePool;

public class ViewPrjEngineCewe extends AbsViewPrjEngineCewe {

    /**
     * Pixel size of the shared text box, converted from the adapter's dip constants once at
     * construction.
     */
    private final int mViewWidth;
    private final int mViewHeight;
    private MyDnDView myDnDView;

    /**
     * One text box instance shared by every HTML drag preview; it is detached from its old parent
     * before each reuse because a view can have only one parent.
     */
    private ViewTextbox mViewTextBox;
        private DnDOnDragStartListener mDnDDragStartListener;
        /**
         * A private copy of the latest touch event, which this class owns and must recycle;
         * startSwapContent passes it on as the point where the drag begins.
         */
        private MotionEvent mLastEvent;

    public ViewPrjEngineCewe(Context context, IProjectRenderEngine renderEngine, IProjectTouchEngine touchEngine,
            IProjectEditEngine editEngine, DataSourcePool pool) {
        super(context, renderEngine, touchEngine, editEngine);
        mViewWidth = UIProperties.dipToPix(AdapterTextboxes.VIEW_SIZE_DIP_WIDTH);
        mViewHeight = UIProperties.dipToPix(AdapterTextboxes.VIEW_SIZE_DIP_HEIGHT);

        mViewTextBox = new ViewTextbox(context, mViewWidth, mViewHeight);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measured with unspecified specs so the text box has a measured size before it is first
        // placed in a preview layout.
        mViewTextBox.measure(unspecified, unspecified);
        myDnDView = new MyDnDView();
    }

    @Override
    public PRE_Cewe getProjectRenderEngine() {
        // Precondition: the render engine given to the constructor must be a PRE_Cewe, or this
        // cast throws ClassCastException.
        return (PRE_Cewe) mRenderEngine;
    }

    @Override
    public void registerOnDragStartListener(DnDOnDragStartListener onDragStartListener) {
        mDnDDragStartListener = onDragStartListener;
    }

    @Override
    public void unRegisterOnDragStartListener(DnDOnDragStartListener dnDOnDragStartListener) {
        // Clears the listener whatever instance is passed, so only one listener is held at a time.
        mDnDDragStartListener = null;
    }

        @Override
    public DnDAbleView getDnDView() {
        // Builds the preview for the area the touch engine currently marks for swapping; other
        // area types get null and so have no preview.
        final Area area = (Area) mTouchEngine.getSwapArea();
        switch (area.getType()){
            case Html:
                AreaHtml areaHtml = area.getAbstraction(AreaHtml.class);
                // An empty HTML area hides the text box and clears its font, so the preview shows
                // only entangled drawings, if any.
                if(areaHtml.isEmpty()){
                    mViewTextBox.setFontSettings(null);
                    mViewTextBox.setVisibility(View.GONE);
                }else{
                    HtmlTextEditorPPM qe = HtmlTextEditorPPM.editHTML(areaHtml);
                    // The preview is styled from the first entry of each list, so each list must
                    // hold at least one item or get(0) throws IndexOutOfBoundsException.
                    final ITypeface tf = qe.getFonttypes(AndroidGraphics.getInstance().getFontManager()).get(0);
                    int color = qe.getFirstColor();
                    float fontSize = qe.getSizes(Unit.POINT).get(0);
                    Alignment alignment = qe.getAlignments().get(0);
                    // The point size is truncated to an int here, so 11.7 pt becomes 11.
                    FontSettings fs = new FontSettings(tf.getFamilyName(), color,
                            tf,
                            (int) fontSize, true, alignment.getMode());
                    if(mViewTextBox.getParent()!=null){
                         ((ViewGroup)mViewTextBox.getParent()).removeView(mViewTextBox);
                    }
                    mViewTextBox.setFontSettings(fs);
                    mViewTextBox.setText(qe.getText());
                    mViewTextBox.setVisibility(View.VISIBLE);
                }
                // Must follow the text box update, because setup adds the text box to a new layout
                // and measures it with its current text and font.
                myDnDView.setup(area);

                return myDnDView;
            case SVG:
            case Image:
                // Built anew on each call, because it captures the current area. Its width follows
                // the preview aspect ratio at a fixed height: with size 192 px and ratio 1.5,
                // getDnDWidth gives 288, and any fraction is truncated.
                return new DnDAbleView() {
                    final int size = UIProperties.dipToPix(96);

                    @Override
                    public void drawDnD(Canvas canvas) {
                        ((PRE_Cewe)mRenderEngine).drawPreview(new AndroidCanvas(canvas), area.getId(), size);
                        // Drawing areas entangled with this one are painted over the area's own
                        // preview on the same canvas, so they move with it in the drag.
                        Iterable<Area> areas = AreaHelper.CreateWithoutProject().getAllEntangledAreas(area);
                        for(Area areaEntangled : areas){
                            if(areaEntangled.hasAbstraction(AreaDrawing.class)){
                                ((PRE_Cewe)mRenderEngine).drawPreview(new AndroidCanvas(canvas),
                                        areaEntangled.getId(), size);
                            }
                        }
                    }

                    @Override
                    public int getDnDWidth() {
                        return (int) (size * ((PRE_Cewe)mRenderEngine).getPreviewAspectRatio(area.getId()));
                    }

                    @Override
                    public int getDnDHeight() {
                        return size;
                    }

                    @Override
                    public boolean isDragable() {
                        return true;
                    }

                    @Override
                    public void setDraggingVisible(boolean dragging) {

                    }
                };
            default:
                return null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view neither records the event nor handles it, so a later swap start still
        // uses the last event seen while enabled.
        if(!isEnabled()){
            return false;
        }
        if (mLastEvent != null) {
            // The previous copy is released to the MotionEvent pool before it is replaced, so only
            // one copy is held at a time.
            mLastEvent.recycle();
        }
        mLastEvent = MotionEvent.obtainNoHistory(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void startSwapContent() {
        // Without a registered listener no drag can start, so the swap request is ignored.
        if(mDnDDragStartListener == null){
            return;
        }
        Area area = (Area) mTouchEngine.getSwapArea();
            boolean isEmpty;
            switch (area.getType()){
                default:
                    // Only Image, SVG and Html areas can be swapped; any other type raises
                    // UnsupportedOperationException.
                    throw new UnsupportedOperationException("Unsupported areatype: " + area.getType().toString());
                case Image:
                    AreaImage abstraction = area.getAbstraction(AreaImage.class);
                    // An Image or Html area counts as empty only if it has no content of its own
                    // and no entangled areas, so an empty frame with attached drawings can still
                    // be dragged. SVG areas check only their own content.
                    isEmpty = (abstraction.isEmpty() && area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0);
                    break;
                case SVG:
                    isEmpty = area.getAbstraction(AreaSVG.class).isEmpty();
                    break;
                case Html:
                    isEmpty = (area.getAbstraction(AreaHtml.class).isEmpty() && area.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() == 0);
                    break;
            }
        if (!isEmpty) {
            // The drag starts from the copied event, not the live one, which the framework may
            // recycle once it has been dispatched.
            mDnDDragStartListener.startAsDrag(mLastEvent);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(!isEnabled()){
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void endSwapContent() {

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the held event copy when the view leaves the window so the pooled object is not
        // kept.
        if (mLastEvent != null) {
            mLastEvent.recycle();
            mLastEvent = null;
        }
    }

    /**
     * A reusable drag preview for HTML areas: a vertical layout with the shared text box and, if
     * there are entangled areas, a row that draws them. setup must run before any draw or size
     * call, because layout is null until then.
     */
    class MyDnDView implements DnDAbleView{
        LinearLayout layout;
        final int size = UIProperties.dipToPix(96);

        void setup(final Area area){
            if(layout != null){
                // Empties the old layout, which also detaches the shared text box so it can be
                // added to the new one.
                layout.removeAllViews();
            }
            // The layout width follows the area's aspect ratio at the fixed preview height: with
            // size 192 px, a 300 by 100 area gives w = 576, while any area narrower than it is
            // tall gives less than size and is raised to size.
            float w = (area.getWidth() / area.getHeight()) * size;
            if (w < size) {
                w = size;
            }
            layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new ViewGroup.LayoutParams((int)w,ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams layoutParamsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsText.gravity = Gravity.CENTER_HORIZONTAL;

            layout.addView(mViewTextBox, layoutParamsText);

            // The entangled row is added only if at least one entangled area exists. Its onDraw
            // queries the entangled areas again on each draw and paints only those that carry a
            // drawing abstraction.
            if(AreaHelper.CreateWithoutProject().getAllEntangledAreas(area).size()>0){
                LinearLayout.LayoutParams layoutParamsProject = new LinearLayout.LayoutParams((int)w, size);
                layoutParamsProject.gravity = Gravity.CENTER_HORIZONTAL;
                View entangledView = new View(getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        Iterable<Area> areas = AreaHelper.CreateWithoutProject().getAllEntangledAreas(area);
                        for (Area areaEntangled : areas) {
                            if (areaEntangled.hasAbstraction(AreaDrawing.class)) {
                                ((PRE_Cewe) mRenderEngine).drawPreview(new AndroidCanvas(canvas),
                                        areaEntangled.getId(), size);
                            }
                        }
                    }
                };
                layout.addView(entangledView, layoutParamsProject);
            }
            layout.setMinimumWidth(size);
            layout.setMinimumHeight(size);
            // Measuring and laying out by hand at the origin gives the detached layout real width
            // and height, which getDnDWidth, getDnDHeight and drawDnD depend on, since it is never
            // attached to a window.
            layout.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
            layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());
        }

        @Override
        public void drawDnD(Canvas canvas) {
            layout.draw(canvas);
        }

        @Override
        public int getDnDWidth() {
            return layout.getWidth();
        }

        @Override
        public int getDnDHeight() {
            return layout.getHeight();
        }

        @Override
        public boolean isDragable() {
            return true;
        }

        @Override
        public void setDraggingVisible(boolean b) {

        }
    }
}
