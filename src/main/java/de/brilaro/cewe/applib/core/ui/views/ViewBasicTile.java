/*
 * Builds a product tile from a Tile model: an image, a bold title of at most two lines, a price
 * label and a subtitle, all placed by hand rather than by a layout. onMeasure sizes the price
 * first, then the subtitle and the title in the width the price and padding leave, then the image
 * in the room left below the text. onLayout places the image, the title, the price on the title's
 * first line and the subtitle under both, then sets the mask bounds and rebuilds a cached gradient
 * bitmap. onDraw paints that gradient under the children, and dispatchDraw paints a mask over them
 * that depends on the enabled, selected and pressed states. Text sizes follow the screen class,
 * which is detected once in the constructor.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.api.API11;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.model.Tile;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;

public class ViewBasicTile extends ViewGroup {

    /**
     * Title sizes per screen class; TextView.setTextSize takes these as sp.
     */
    public static final int TEXT_SIZE_BIG_TABLET = 22;
    public static final int TEXT_SIZE_TABLET = 16;
    public static final int TEXT_SIZE_SMARTPHONE = 11;

    /**
     * Read once at construction and used as the inner spacing in both measuring and layout.
     */
    protected final int mPadding;

    /**
     * Gradient bitmap sized to the view; it stays null until the first layout, so onDraw skips it
     * before then.
     */
    protected Bitmap mBackground;

    protected ImageView mImage;
    /**
     * Only setImage(Bitmap, boolean) sets this; the constructor's image is not stored here, so
     * getBitmapImage returns null until that call.
     */
    protected Bitmap mBitmapImage;

    protected TextView mTvTitle;
    protected TextView mTvPrice;
    /**
     * Added to the price label's x position in onLayout; while it is 0 the label sits two mPadding
     * from the right edge.
     */
    protected int mTvPriceMargin;
    protected TextView mTvSubtitle;

    /**
     * Stored by setXYWH and returned by the getters; measuring, layout and drawing here do not
     * read them.
     */
    private double mW, mH, mX, mY;

    protected boolean mHasOnClickListener;

    /**
     * Own pressed flag, set on ACTION_DOWN; isPressedCustom ORs it with the View pressed state to
     * pick the mask.
     */
    protected boolean mIsPressed = false;

    /**
     * Posted on ACTION_UP or ACTION_CANCEL, so the flag is cleared only after super.onTouchEvent
     * has handled that event.
     */
    private Runnable mRunDisablePressed = new Runnable() {

        @Override
        public void run() {
            setPressedCustom(false);

        }
    };

    /**
     * Image insets: left and right narrow the image, top and bottom shorten it, and top also moves
     * it down; they apply only when the image is not the background.
     */
    private int mImagePaddingLeft;
    private int mImagePaddingTop;
    private int mImagePaddingRight;
    private int mImagePaddingBottom;

    /**
     * True makes the image fill the whole tile; the image was added first, so the text views draw
     * over it.
     */
    protected boolean mUseBackground;

    protected final boolean mIsBigTablet;
    protected final boolean mIsSmartphone;

    protected Drawable mMask;
    protected Drawable mMaskSelected;

    public ViewBasicTile(Context context, Tile tile) {
        super(context);

        mImagePaddingLeft = tile.getImagePaddingLeft();
        mImagePaddingTop = tile.getImagePaddingTop();
        mImagePaddingRight = tile.getImagePaddingRight();
        mImagePaddingBottom = tile.getImagePaddingBottom();

        String title = tile.getTitle();
        String subtitle = tile.getSubtitle();
        Bitmap image = tile.getImage();
        boolean imageAsBackground = tile.isImageAsBackground();
        String price = tile.getPrice();

        mPadding = UIProperties.GetPadding();

        setWillNotDraw(false);

        mUseBackground = imageAsBackground;

        // Big tablet is tested first; a screen passing neither tablet test counts as a smartphone,
        // so exactly one class applies.
        if (UIProperties.IsScreenTabletBig()) {
            mIsBigTablet = true;
            mIsSmartphone = false;
        } else if (UIProperties.IsScreenTablet()) {
            mIsBigTablet = false;
            mIsSmartphone = false;
        } else {
            mIsBigTablet = false;
            mIsSmartphone = true;
        }

        // With zero padding the getPadding* terms in measuring and layout add nothing unless
        // padding is set later.
        setPadding(0, 0, 0, 0);

        mImage = new ImageView(context);
        if (image != null) {
            // Anti-aliasing and filtering smooth the bitmap as FIT_CENTER scales it.
            BitmapDrawable drawable = new BitmapDrawable(image);
            drawable.setAntiAlias(true);
            drawable.setFilterBitmap(true);

            mImage.setImageDrawable(drawable);
        }

        mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // FIT_CENTER keeps the aspect ratio inside the exact size given in onMeasureImage, and
        // leaving adjustViewBounds off keeps that size.
        mImage.setAdjustViewBounds(false);

        addView(mImage);

        mTvTitle = new TextView(context);
        if (title != null) {
            mTvTitle.setText(title);
        }
        mTvTitle.setTextSize(mIsSmartphone ? TEXT_SIZE_SMARTPHONE : mIsBigTablet ? TEXT_SIZE_BIG_TABLET : TEXT_SIZE_TABLET);
        mTvTitle.setMaxLines(2);
        mTvTitle.setTypeface(Typeface.DEFAULT_BOLD);

        mTvTitle.setTextColor(tile.getTitleColor());

        addView(mTvTitle);

        mTvPrice = new TextView(context);

        // INVISIBLE, not GONE, so the label is still measured and laid out; the constructor always
        // appends "*", while setPrice appends it only for an alternative price.
        if (price == null) {
            mTvPrice.setVisibility(View.INVISIBLE);
        } else {
            mTvPrice.setText(price + "*");
        }

        mTvPrice.setTextColor(0xff666666);
        mTvPrice.setBackgroundResource(R.drawable.tile_bg_price);
        mTvPrice.setTextSize(mIsSmartphone ? 10 : mIsBigTablet ? 18 : 13);

        addView(mTvPrice);

        mTvSubtitle = new TextView(context);
        if (subtitle != null) {
            // Only these two tags trigger HTML parsing; any other markup is shown as literal text.
            if (subtitle.contains("<ul>") || subtitle.contains("<br/>")) {
                Spanned text = WDYHtml.fromHtml(subtitle, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler());
                mTvSubtitle.setText(text);
            } else {
                mTvSubtitle.setText(subtitle);
            }
        }

        mTvSubtitle.setTextColor(0xff666666);
        mTvSubtitle.setTextSize(mIsSmartphone ? 10 : mIsBigTablet ? 16 : 13);

        addView(mTvSubtitle);

        // Every later use of the masks checks useMask again, so an override must give the same
        // answer for the whole life of the view, or the masks are null when drawn.
        if (useMask()) {
            mMask = getResources().getDrawable(R.drawable.uis_assistent_tile_mask);
            mMaskSelected = getResources().getDrawable(R.drawable.uis_assistent_tile_mask_selected_thicker);
        }

        // Called last so the alpha set by setEnabled applies to the finished view.
        setEnabled(tile.isEnabled());
    }

    /**
     * Only stores the insets; it does not request a layout, so the change shows at the next
     * measure and layout pass.
     */
    public void setImagePadding(int left, int top, int right, int bottom) {
        mImagePaddingLeft = left;
        mImagePaddingTop = top;
        mImagePaddingRight = right;
        mImagePaddingBottom = bottom;
    }

    public int getImagePaddingLeft() {
        return mImagePaddingLeft;
    }

    public int getImagePaddingTop() {
        return mImagePaddingTop;
    }

    public int getImagePaddingRight() {
        return mImagePaddingRight;
    }

    public int getImagePaddingBottom() {
        return mImagePaddingBottom;
    }

    public void setTitleTextSize(int smartphone, int bigTablet, int tablet) {
        mTvTitle.setTextSize(mIsSmartphone ? smartphone : mIsBigTablet ? bigTablet : tablet);
    }

    public void setTitle(String title) {
        mTvTitle.setText(title);
    }

    /**
     * Sets plain text; unlike the constructor, no HTML is parsed here.
     */
    public void setSubTitle(String subTitle) {
        mTvSubtitle.setText(subTitle);
    }

    /**
     * Also keeps the bitmap for getBitmapImage; the asBackground switch takes effect at the next
     * measure and layout.
     */
    public void setImage(Bitmap bitmap, boolean asBackground) {
        BitmapDrawable drawable = new BitmapDrawable(bitmap);
        drawable.setAntiAlias(true);
        drawable.setFilterBitmap(true);

        mImage.setImageDrawable(drawable);
        mUseBackground = asBackground;
        mBitmapImage = bitmap;
    }

    public Bitmap getBitmapImage() {
        return mBitmapImage;
    }

    public void setImage(Drawable drawable, boolean asBackground) {
        mImage.setImageDrawable(drawable);
        mUseBackground = asBackground;
    }

    public void setImage(int resid, boolean asBackground) {
        mImage.setImageResource(resid);
        mUseBackground = asBackground;
    }

    /**
     * For example "9,99" with alternativePrice true shows "9,99*", with false "9,99"; null hides
     * the label but keeps its old text.
     */
    public void setPrice(String price, boolean alternativePrice) {
        if (price == null) {
            mTvPrice.setVisibility(View.INVISIBLE);
        } else {
            mTvPrice.setText(price + (alternativePrice ? "*" : ""));
            mTvPrice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        // A press released by the framework also clears the custom flag, so the pressed highlight
        // goes away with it.
        if (!pressed) {
            setPressedCustom(false);
        }

        invalidate();

        super.setPressed(pressed);
    }

    public boolean isPressedCustom() {
        return mIsPressed || isPressed();
    }

    public void setPressedCustom(boolean pressed) {
        mIsPressed = pressed;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled or non-clickable tiles consume no touch events and never show the pressed
        // highlight.
        if (!isEnabled())              return false;
        if (!isClickable())            return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            setPressedCustom(true);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            post(mRunDisablePressed);
        }

        // Passing the event on keeps the View's own click and pressed handling.
        return super.onTouchEvent(event);
    }

    public void setXYWH(double x, double y, double w, double h) {
        mX = x;
        mY = y;
        mW = w;
        mH = h;

    }

    protected boolean drawBackground() {
        return true;
    }

    /**
     * Keeps the old bitmap while its size matches the view; otherwise it allocates an ARGB_8888
     * bitmap of the view size and fills it with a vertical grey gradient of six evenly spaced
     * stops that darkens from top to bottom.
     */
    protected void rebuildBackground() {
        if (mBackground != null && mBackground.getWidth() == getWidth() && mBackground.getHeight() == getHeight()) {
            return;
        }

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        int[] colors = {
                0xfff5f5f5, //
                0xfff3f3f3, //
                0xfff0f0f0, //
                0xffececec, //
                0xffe9e9e9, //
                0xffe7e7e7};

        float[] positions = {0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f};

        // The gradient spans exactly 0 to the view height, and drawPaint fills only that area, so
        // REPEAT never shows a second cycle.
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), colors, positions, Shader.TileMode.REPEAT));

        // resolution, size
        mBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(mBackground);
        canvas.drawPaint(paint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // From API 11 on, a disabled tile is faded to 25% alpha; older releases get a white
        // overlay in dispatchDraw instead.
        if (API.SDK_CURRENT >= Build.VERSION_CODES.HONEYCOMB) {
            if (!enabled) {
                API11.View_setAlpha(this, 0.25f);
            } else {
                API11.View_setAlpha(this, 1.0f);
            }
        }
    }

    public double getmX() {
        return mX;
    }

    public double getmY() {
        return mY;
    }

    public double getmW() {
        return mW;
    }

    public double getmH() {
        return mH;
    }

    public String getTitle() {
        return mTvTitle.getText().toString();
    }

    public String getSubtitle() {
        return mTvSubtitle.getText().toString();
    }

    /**
     * Returns the shown text, including any appended asterisk.
     */
    public String getPrice() {
        return mTvPrice.getText().toString();
    }

    public ImageView getImage() {
        return mImage;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children draw first, so the overlays below cover them.
        super.dispatchDraw(canvas);

        if (API.SDK_CURRENT < Build.VERSION_CODES.HONEYCOMB) {
            if (!isEnabled()) {
                canvas.drawColor(0x99ffffff);   // 60%
            }
        }

        if (useMask()) {
            // The plain mask is drawn when the tile is disabled or is neither selected nor
            // pressed; otherwise a pressed tile is darkened with black at alpha 0x20 (about
            // 12.5%), then the selected mask is drawn.
            if (!isEnabled() || (!isSelected() && !isPressedCustom())) {
                mMask.draw(canvas);
            } else {
                if (isPressedCustom()) {
                    canvas.drawColor(0x20000000);
                }

                mMaskSelected.draw(canvas);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // onDraw runs before the children draw, so the gradient lies under them.
        if (drawBackground() && mBackground != null) {
            canvas.drawBitmap(mBackground, 0, 0, null);
        }
    }

    /**
     * Outside background mode, the image top is padding + title height + margin, plus the subtitle
     * height when it has text, plus the top inset; for example 8 + 40 + 4 + 20 + 6 gives y 78. x
     * centers the image over the full width, so unequal left and right insets change its width but
     * not its center.
     */
    protected void onLayoutImage() {
        if (mUseBackground) {
            mImage.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        } else {
            int startY = mPadding + mTvTitle.getMeasuredHeight() + UIProperties.GetMargin();

            if (mTvSubtitle.getText().length() > 0) {
                startY += mTvSubtitle.getMeasuredHeight();
            }

            int imageX = getMeasuredWidth() / 2 - mImage.getMeasuredWidth() / 2;
            int imageY = startY + mImagePaddingTop;

            mImage.layout(imageX, imageY, imageX + mImage.getMeasuredWidth(), imageY + mImage.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        onLayoutImage();

        int startY = mPadding + getPaddingTop();
        int startX = mPadding + getPaddingLeft();

        mTvTitle.layout(startX, startY, //
                startX + mTvTitle.getMeasuredWidth(), //
                startY + mTvTitle.getMeasuredHeight());
        // Centers the price on the title's first line: line heights of 30 and 20 put the price 5
        // px below the title top.
        int priceCenter = startY + (mTvTitle.getLineHeight() - mTvPrice.getLineHeight()) / 2;
        // Right-aligns the price two mPadding from the edge: width 300, price 60 and padding 8
        // give x 224.
        startX = getMeasuredWidth() - mTvPrice.getMeasuredWidth() - mPadding - mPadding + mTvPriceMargin;
        mTvPrice.layout(startX, priceCenter, //
                startX + mTvPrice.getMeasuredWidth(),//
                priceCenter + mTvPrice.getMeasuredHeight());

        // Starts below the taller of title and price; unlike the title, getPaddingTop is not added
        // here.
        startY = mPadding
                + Math.max(mTvTitle.getMeasuredHeight(), mTvPrice.getMeasuredHeight());
        startX = mPadding + getPaddingLeft();

        mTvSubtitle.layout(startX, startY, //
                startX + mTvSubtitle.getMeasuredWidth(), //
                startY + mTvSubtitle.getMeasuredHeight());

        if (useMask()) {
            mMask.setBounds(0, 0, getWidth(), getHeight());
            mMaskSelected.setBounds(0, 0, getWidth(), getHeight());
        }

        // Runs last, when getWidth and getHeight already hold the new size.
        rebuildBackground();
    }

    /**
     * In background mode the image gets the full size, exactly. Otherwise the width loses the left
     * and right insets, and the height loses the text above and both vertical insets; for example
     * height 300 with 8 + 40 + 4 + 20 + 6 + 6 leaves 216.
     */
    protected void onMeasureImage(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthSpec;
        int heightSpec;

        if (mUseBackground) {
            widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        } else {
            int availableHeight = mPadding + mTvTitle.getMeasuredHeight() + UIProperties.GetMargin();
            if (mTvSubtitle.getText().length() > 0) {
                availableHeight += mTvSubtitle.getMeasuredHeight();
            }

            // anstelle dieser Rauchbombe kann man auch einfach ein Space/ImageView/Space machen
            availableHeight += mImagePaddingTop + mImagePaddingBottom;

            widthSpec = MeasureSpec.makeMeasureSpec(
                    width - mImagePaddingLeft - mImagePaddingRight, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(height - availableHeight, MeasureSpec.EXACTLY);
        }

        mImage.measure(widthSpec, heightSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The tile always takes the full size offered by both specs.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
        // Measured first because the title width below subtracts the price width.
        mTvPrice.measure(widthSpec, heightSpec);

        // The subtitle may use the width minus four mPadding and the horizontal padding.
        widthSpec = MeasureSpec.makeMeasureSpec(width - mPadding * 4 - getPaddingLeft() - getPaddingRight(), MeasureSpec.AT_MOST);
        mTvSubtitle.measure(widthSpec, heightSpec);

        // The title gets what the price leaves: 300 - 60 - 5 * 8 gives at most 200 px.
        widthSpec = MeasureSpec.makeMeasureSpec(width - mTvPrice.getMeasuredWidth() - mPadding * 5 - getPaddingLeft()
                - getPaddingRight(), MeasureSpec.AT_MOST);
        mTvTitle.measure(widthSpec, heightSpec);

        // Must follow the text measurements, since the image height subtracts the title and
        // subtitle heights.
        onMeasureImage(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    protected boolean useMask() {
        return true;
    }
}
