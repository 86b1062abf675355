/*
 * Keeps one info icon per area id and draws those icons over areas on a canvas. add, rem and clear
 * change the map under this object's lock. drawAreaInfos walks the entries under the document data
 * lock and then this lock, and positions the canvas on each area before drawing. drawAreaInfo
 * draws one area's icon on a canvas already set to that area's local space. Each icon is a square
 * button background of twice the tool radius centred on the area with the bitmap centred on it,
 * plus a darkening fill over the whole area for non-warning entries.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders.IAreaInfoProvider;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches the info icons of areas for the edit engine and draws them.
 */
class AreaInfosEdit
{

    private final PEE_Cewe                          mPee;
    /**
     * Half the side of the square button background; icons are sized to 0.65 of it.
     */
    private final float                             mToolRadius;

    /**
     * Keyed by area id; entries whose area the document rejects are dropped while drawing.
     */
    private final HashMap<String, IcoInfo> mIcoInfos     = new HashMap<String, IcoInfo>();

    private Drawable mBackgroundErr;
    private Drawable mBackgroundWarning;
    private Paint   mPaintErrBg;

    /**
     * White and black spinner bitmaps, rebuilt each time an IcoInfo is constructed, so they exist
     * whenever the map holds an entry.
     */
    private Bitmap mIcoLoadingBright;
    private Bitmap mIcoLoadingDark;

    AreaInfosEdit(PEE_Cewe pee,float toolRadius)
    {
        mPee=pee;
        mToolRadius=toolRadius;

        mBackgroundErr = mPee.mController.getResources().getDrawable(R.drawable.viewimage_btn_info);
        mBackgroundWarning = mPee.mController.getResources().getDrawable(R.drawable.viewimage_btn_info_warning);

        mPaintErrBg=new Paint();
        // Black with alpha 0xaa, darkening the area behind non-warning icons.
        mPaintErrBg.setColor(0xaa000000);
    }

    /**
     * Draws every entry marked always visible, plus the entry of overArea, in content coordinates
     * scaled by contentScale; returns false in every case.
     */
    boolean drawAreaInfos(@Nullable final Area overArea, @NonNull Canvas canvas, final float contentScale, final int screenOrientation, boolean _isClick, final GroupId filterOnParentGroup)
    {
        final boolean isClick=(_isClick);

        // The data lock is taken before this lock, so area lookups and map iteration see a stable
        // state.
        synchronized(mPee.getData())
        {
            synchronized(this)
            {
                final String clickIdL=overArea!=null?overArea.getId():null;
                Iterator<Map.Entry<String, IcoInfo>> iterator=mIcoInfos.entrySet().iterator();

                while(iterator.hasNext())
                {
                    final Map.Entry<String, IcoInfo> next=iterator.next();

                    //TODO reduce iteration with an index structure

                    if(!next.getValue().drawAlways)
                    {
                        // Entries that are not always visible are drawn only for the area under
                        // the pointer; when there is no such area, they are skipped.
                        if(clickIdL==null || !next.getKey().equals(clickIdL))
                        {
                            continue;
                        }
                    }

                    final Area element;
                    try
                    {
                        element = mPee.getData().getArea(next.getKey());
                        // With a group filter, only areas whose parent group id is that same
                        // GroupId object, compared by reference, are drawn.
                        if(filterOnParentGroup != null && filterOnParentGroup != element.getParentGroup().getId())
                        {
                            continue;
                        }
                    } catch(ProjectDocument.ValidationException e1)
                    {
                        // An id the document rejects is removed through the iterator, which allows
                        // removal during this loop.
                        iterator.remove();
                        continue;
                    }

                    // The translate to the area's top-left and the rotate about its centre make
                    // the drawing below use area-local coordinates from 0 to w and 0 to h.
                    canvas.save(Canvas.MATRIX_SAVE_FLAG);

                    canvas.translate(element.getLeft() * contentScale, element.getTop() * contentScale);
                    canvas.rotate(element.getRotation(), element.getWidth() / 2f * contentScale, element.getHeight() / 2f * contentScale);

                    final float w = element.getWidth() * contentScale;
                    final float h = element.getHeight() * contentScale;

                    final Bitmap btnIco;
                    final boolean isWarning=next.getValue().isWarning;
                    {
                        // The unpressed bitmap is used here even when isClick is set; only the
                        // background shows the pressed state.
                        btnIco=next.getValue().ico.get(false);
                    }

                    //center of area
                    final Drawable background = isWarning?mBackgroundWarning: mBackgroundErr;
                    if(isClick)
                    {
                        background.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
                    }else
                    {
                        background.setState(new int[]{android.R.attr.state_enabled});
                    }
                    // Square of side twice the tool radius centred on the area; for example,
                    // w=300, h=200 and radius 40 give bounds 110, 60, 190, 140.
                    background.setBounds((int)(w /2f -mToolRadius), (int)(h /2f -mToolRadius), (int)(w /2f -mToolRadius+mToolRadius*2),(int)(h /2f -mToolRadius+mToolRadius*2));
                    // Halving the bitmap size uses integer division, so an odd width or height
                    // shifts the icon by half a pixel.
                    final float drawBtnX = w / 2f - btnIco.getWidth() / 2;
                    final float drawBtnY = h / 2f - btnIco.getHeight() / 2;

                    final UtilWDYPPM.Orientation orientation = UtilWDYPPM.Orientation.getOrientation(element.getRotation() - screenOrientation);
                    if(orientation!=UtilWDYPPM.Orientation.DEFAULT)
                    {
                        //turn the icon around its own center to match the orientation
                        canvas.rotate(UtilWDYPPM.Orientation.getRotation(orientation), drawBtnX + btnIco.getWidth() / 2, drawBtnY + btnIco.getHeight() / 2);
                    }
                    // The darkening fill is drawn after any icon rotation, so for a turned icon
                    // the fill is rotated about the icon centre too.
                    if(!isWarning){
                        canvas.drawRect(0, 0, w, h, mPaintErrBg);
                    }
                    background.draw(canvas);

                    canvas.drawBitmap(btnIco, drawBtnX, drawBtnY, null);

                    // Restoring drops this area's translation and rotations before the next entry
                    // is drawn.
                    canvas.restore();
                }
            }
        }

        return false;
    }

    /**
     * Registers the info icon for an area.
     * @param a non-null
     * @param info non-null
     */
    void add(Area a,IAreaInfoProvider.IAreaInfo info){
        // Any existing entry for the same area is replaced; the icon is sized to 0.65 of the tool
        // radius and given a black tint only for warnings.
        final String areaId=a.getId();
        synchronized(this)
        {
            mIcoInfos.put(areaId, new IcoInfo(
                    new BmpIcon(mPee.mController.getResources(),mToolRadius*0.65f, info.getIcoResId(),info.getIcoResId(),info.isWarning()?Integer.valueOf(Color.BLACK):null),
                    info.isAlwaysVisible(),info.isWarning()));
        }
    }


    /**
     * Removes the info icon of an area.
     * @param areaId non-null
     */
    synchronized void rem(String areaId) {
        mIcoInfos.remove(areaId);
    }

    synchronized void clear() {
        mIcoInfos.clear();
    }
    /**
     * Draws one area's icon on a canvas already in that area's local space of size w by h; an area
     * without an entry draws nothing. Only the map lookup is locked, not the drawing.
     */
    void drawAreaInfo(@NonNull Area a, @NonNull Canvas canvas, final boolean isPressed, final float w, final float h, final int screenOrientation, final boolean isProgress){

        final IcoInfo ico;

        synchronized(this)
        {
            ico=mIcoInfos.get(a.getId());
        }

        if(ico==null){
            return;
        }
        final Drawable background=ico.isWarning?mBackgroundWarning: mBackgroundErr;

        final Bitmap btnIco;

        // While in progress, a spinner replaces the icon: black on warning backgrounds and white
        // on the darkened ones.
        if(isProgress)
        {
            if(ico.isWarning){
                btnIco=mIcoLoadingDark;
            } else{btnIco=mIcoLoadingBright;}
        }else
        {
            btnIco = ico.ico.get(isPressed);
        }



        //center of area
        final UtilWDYPPM.Orientation orientation = UtilWDYPPM.Orientation.getOrientation(a.getRotation()-screenOrientation);

        background.setBounds((int)(w /2f -mToolRadius), (int)(h /2f -mToolRadius), (int)(w /2f -mToolRadius+mToolRadius*2),(int)(h /2f -mToolRadius+mToolRadius*2));
        final float drawBtnX = w / 2f - btnIco.getWidth() / 2;
        final float drawBtnY = h / 2f - btnIco.getHeight() / 2;

        if(isPressed)
        {
            background.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        }else
        {
            background.setState(new int[]{android.R.attr.state_enabled});
        }



        // Only a turned icon needs save and restore, so the caller's canvas state is kept in both
        // branches.
        if(orientation==UtilWDYPPM.Orientation.DEFAULT){
            if(!ico.isWarning){
                canvas.drawRect(0,0,w,h,mPaintErrBg);
            }
            background.draw(canvas);
            canvas.drawBitmap(btnIco,drawBtnX,drawBtnY,null);
        }
        else{
            canvas.save();
            canvas.rotate(UtilWDYPPM.Orientation.getRotation(orientation),drawBtnX+btnIco.getWidth()/2,drawBtnY+btnIco.getHeight()/2);
            if(!ico.isWarning){
                canvas.drawRect(0,0,w,h,mPaintErrBg);
            }
            background.draw(canvas);
            canvas.drawBitmap(btnIco,drawBtnX,drawBtnY,null);
            canvas.restore();
        }
    }




    /**
     * A cached info for an area
     */
    private class IcoInfo
    {
        /**
         * Being an inner class, IcoInfo's constructor can refresh the outer spinner bitmaps.
         */
        final BmpIcon ico;
        final boolean drawAlways;
        final boolean isWarning;

        IcoInfo(BmpIcon ico, boolean drawAlways,boolean isWarning) {
            this.ico = ico;
            this.drawAlways = drawAlways;
            this.isWarning=isWarning;

            //TODO correct way...
            mIcoLoadingBright=BmpIcon.colorBitmap(mPee.mController.getResources(),de.brilaro.cewe.applib.core.R.drawable.spinner_48_outer_holo,Color.WHITE,mToolRadius*0.65f);
            mIcoLoadingDark=BmpIcon.colorBitmap(mPee.mController.getContext().getResources(),de.brilaro.cewe.applib.core.R.drawable.spinner_48_outer_holo,Color.BLACK,mToolRadius*0.65f);

        }



    }
}
