/*
 * Builds the list of calendar color schemes for a design style and draws each one as a preview
 * tile with rounded edges. The constructor loads every style of the given calendar design style
 * and turns its color strings into a BackgroundColorScheme entry in the inherited mBackgrounds
 * list. getView then paints the background color and a centered sample text into a fresh bitmap
 * for the requested position. A view subclass masks that bitmap with a round-edged cutout and
 * draws a contour on top. The same mPaintText1 is reused for every tile, so only its color changes
 * between calls.
 */
package de.brilaro.cewe.applib.calendar.ui.task.editor.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.views.ViewImageFixedSize;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarStyleV1;
import de.brilaro.cewe.resources.designstyle.calendar.DS_CalendarV1;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.wdg.android.AndroidBitmap;

import java.util.ArrayList;

import std.datasource.abstractions.dao.Id;

public class AdapterCalendarColorSchemes extends AbsAdapterBackgrounds {

    /**
     * One selectable color scheme: a background color, one text color and the style's name. It has
     * no URI, since getUri returns null. The all-pages flag is the only field that can change
     * after construction, and it is set by the drop handler just before the scheme is applied.
     */
    public class BackgroundColorScheme implements AbsAdapterBackgrounds.IBackground {

        private int mColorBackground;
        private int mColorText1;
        private String mName;
        private boolean isForAllPages;

        public BackgroundColorScheme(int colorBackground, int colorText1, String name) {
            mColorBackground = colorBackground;
            mColorText1 = colorText1;
            mName = name;
        }

        public void setForAllPages(boolean value) {
            isForAllPages = value;
        }

        public String getName() {
            return mName;
        }

        public int getColorBackground() {
            return mColorBackground;
        }

        public int getColorText1() {
            return mColorText1;
        }

        @Override public Id getUri() {
            return null;
        }

        @Override public boolean isForAllPages() {
            return isForAllPages;
        }
    }

    private String mText1;
    private Paint mPaintText1;

    /**
     * Fills mBackgrounds once, in the order that getAllStyles returns. An unknown styleId is
     * rethrown as an unchecked RuntimeException, so the adapter can't be built without a valid
     * style.
     */
    public AdapterCalendarColorSchemes(UIController controller, final float FRAME_THICKNESS,
            final int FRAME_COLOR, String styleId) {
        super(controller, FRAME_THICKNESS, FRAME_COLOR);
        Typeface fontBold = Typeface.create("Function", Typeface.NORMAL);

        mPaintText1 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        mPaintText1.setTextSize(UIProperties.dipToSubPix(20));
        mPaintText1.setTypeface(fontBold);
        mText1 = "AaBbCc";

        if (mBackgrounds == null) {
            mBackgrounds = new ArrayList<>();
        }

        // Clearing the list keeps only the entries from this style, even when the superclass has
        // already filled mBackgrounds.
        mBackgrounds.clear();

        DS_CalendarV1 designStyleCalendar;
        try {
            designStyleCalendar =
                    mCWMResources.getFactory().getStyleProvider().getDesignStyleCalendar(styleId);
        } catch (EntityNotFoundException e) {
            throw new RuntimeException("Failed to get the design style to calendar. Style: " +
                    styleId);
        }

        for (DS_CalendarStyleV1 style : designStyleCalendar.getAllStyles()) {
            // Fallbacks: 0 for the background, which is fully transparent, and black for the text.
            int colorBg = 0;
            int colorText1 = Color.BLACK;

            // The two colors are parsed in order, so a failure keeps whatever was already set. If
            // the background string can't be parsed, the text color is never read and the entry is
            // 0 on black. If only the text color fails, the parsed background is kept. A style is
            // never skipped; a bad one still adds an entry.
            try {
                colorBg = Color.parseColor(style.getColorBg());
                if (style.getColorText1() != null) {
                    colorText1 = Color.parseColor(style.getColorText1());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            mBackgrounds.add(new BackgroundColorScheme(colorBg, colorText1, style.getName()));
        }
    }

    /**
     * Returns a tile for the scheme at position. A new ARGB bitmap is allocated on every call,
     * including when convertView is reused, and is handed to the view through setBitmap.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        int width = getViewWidth();

        ViewImageFixedSize viewImage;
        if (convertView == null) {
            viewImage = new ViewImageFixedSize(mContext, width, mBackgroundHeight, mBitmapLoading,
                    mBitmapError) {
                private Bitmap mCutoutBitmap;
                private Paint mBufferPaint;
                private Canvas mCutoutCanvas;

                // Draws the children first and then clips the result to the rounded shape. That
                // order matters, because the mask can only act on pixels that are already drawn.
                @Override protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);

                    // This is created lazily on the first draw, so the layer type and the paint
                    // are set up once for each view instance.
                    if (mBufferPaint == null) {
                        setWillNotDraw(false);
                        // Render into an off-screen layer so the alpha composition below works.
                        setLayerType(LAYER_TYPE_HARDWARE, null);

                        // The buffer paint composes the cutout mask with the DST_ATOP
                        // Xfermode, it thereby defines the outline/contour.
                        mBufferPaint = new Paint();
                        mBufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
                    }

                    // The mask is rebuilt only when none exists yet or the view size has changed.
                    // The old bitmap is recycled first so only one mask is held at a time. ALPHA_8
                    // is enough because only coverage is needed.
                    if (mCutoutBitmap == null || mCutoutBitmap.getWidth() != getMeasuredWidth() ||
                            mCutoutBitmap.getHeight() != getMeasuredHeight()) {
                        if (mCutoutBitmap != null) {
                            mCutoutBitmap.recycle();
                        }
                        mCutoutBitmap = Bitmap
                                .createBitmap(getMeasuredWidth(), getMeasuredHeight(),
                                        Bitmap.Config.ALPHA_8);
                        mCutoutCanvas = new Canvas(mCutoutBitmap);

                        // To create the cutout we simply draw the XML drawable
                        // (which acts as a mask) into the off-screen buffer.
                        Drawable d = getContext().getResources()
                                .getDrawable(R.drawable.view_background_cutout_round_edges);
                        d.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                        d.draw(mCutoutCanvas);
                    }

                    // Apply the cutout mask to the content drawn so far.
                    canvas.drawBitmap(mCutoutBitmap, 0, 0, mBufferPaint);

                    // Draw the rounded contour on top.
                    Drawable d = getContext().getResources()
                            .getDrawable(R.drawable.view_background_contour_round_edges);
                    d.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                    d.draw(canvas);
                }
            };
        } else {
            viewImage = (ViewImageFixedSize) convertView;
        }

        // This cast holds because the constructor fills mBackgrounds only with
        // BackgroundColorScheme objects.
        BackgroundColorScheme bgScheme = (BackgroundColorScheme) mBackgrounds.get(position);
        Bitmap bmp = Bitmap.createBitmap(width, mBackgroundHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        canvas.drawColor(bgScheme.getColorBackground());

        mPaintText1.setColor(bgScheme.getColorText1());
        // x centers the text horizontally: with width 200 and a measured text width of 80, x = 100
        // − 40 = 60. The baseline sits 20 dp above the bottom edge of the tile.
        canvas.drawText(mText1, width / 2 - mPaintText1.measureText(mText1) / 2, mBackgroundHeight -
                UIProperties.dipToPix(20), mPaintText1);

        viewImage.setBitmap(AndroidBitmap.wrap(bmp));

        return viewImage;
    }
}
