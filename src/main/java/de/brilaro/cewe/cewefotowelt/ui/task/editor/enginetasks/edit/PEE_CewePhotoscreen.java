/*
 * Connects the shared editor engine to a photoscreen model editor and adds a hint and fold overlay
 * to the view. The current background is read from the model editor, and a new one is set by a
 * callable submitted through GCD, which returns a future with the strings the editor reports. On
 * each custom view-tool draw, a hint string is centred under the bleed rectangle, and the artwork
 * drawer's folding rectangles are drawn, mapped from its target size into view space. While
 * attention is forced, a five-second animation pulses the text and rectangle colours toward white;
 * otherwise the rectangles are fully transparent.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.animation.AnimationAlpha;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.photoscreen.PhotoscreenEditor;
import de.brilaro.cewe.photoscreen.render.ArtworkDrawerPhotoscreen;
import de.brilaro.cewe.photoscreen.render.FoldingRectPosition;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.math.Vec3f;

import java.util.List;
import java.util.concurrent.Callable;

public class PEE_CewePhotoscreen extends PEE_Cewe {
    private PhotoscreenEditor mModelEditor;
    private ArtworkDrawerPhotoscreen mArtworkDrawer;

    private AnimationAlpha mAttentionAnim;
    private android.view.animation.Transformation mAnimTransformation;
    private Paint mHintTextPaint;
    private Paint mHintFramePaint;
    /**
     * Measured once, at the base size mHintTextSize; the drawing code scales this width by
     * textSize / mHintTextSize instead of measuring again.
     */
    private float mHintTextWidth;
    private int mHintTextSize;
    private int mHintTextTopPadding;
    private String mHintText;

    public PEE_CewePhotoscreen(UIController controller, ImageController imageController, int previewDrawMode, float previewScale, AreaHelper areaHelper, PhotoscreenEditor modelEditor,
                               ArtworkDrawerPhotoscreen artworkDrawer, SnapController snapController, ImagePreviewsCallbacks imagePreviewsCallbacks) {
        super(controller, controller.getGraphicsForEngines(), imageController, previewDrawMode, previewScale, areaHelper, snapController, imagePreviewsCallbacks);

        mModelEditor = modelEditor;

        // mHintTextSize is the base text size that both the measured width and the later shrink
        // factor refer to.
        mHintTextSize = UIProperties.dipToPix(16);
        mHintTextTopPadding = UIProperties.dipToPix(32);

        mHintTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mHintTextPaint.setColor(0xffcccccc);
        mHintTextPaint.setTextSize(mHintTextSize);
        mHintTextPaint.setAntiAlias(true);
        mHintTextPaint.setSubpixelText(true);
        // setFlags replaces the whole flag set, so after this line only anti-alias, linear text
        // and subpixel text are set.
        mHintTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        mHintFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        // The colour and alpha set here are overwritten on every draw, so this paint's look comes
        // from drawViewToolCustom.
        mHintFramePaint.setColor(0xffcccccc);
        mHintFramePaint.setTextSize(mHintTextSize);
        mHintFramePaint.setAntiAlias(true);
        mHintFramePaint.setSubpixelText(true);
        mHintFramePaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

        mHintText = controller.getContext().getString(R.string.editor_note_photoscreen);
        // The width is measured with the paint at the base size just set, which the centring
        // arithmetic below depends on.
        mHintTextWidth = mHintTextPaint.measureText(mHintText);

        mArtworkDrawer = artworkDrawer;
    }

    /**
     * A null drawer makes drawViewToolCustom skip the folding rectangles.
     */
    public void setArtworkDrawer(ArtworkDrawerPhotoscreen artworkDrawer) {
        mArtworkDrawer = artworkDrawer;
    }

    @Override
    protected String getCurrentBackgroundId(RectF fullRect) {
        // fullRect is ignored: the model editor holds a single background for the whole product.
        return mModelEditor.getBackgroundId();
    }

    @Override
    protected ListenableFuture<List<String>> setBackground(final Object background, final RectF fullRect) {
        return GCD.submit("setBackground", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                // The background object is cast inside the callable, so a background that is not
                // an IBackground fails when the task runs, not when it is submitted.
                return mModelEditor.setProductionBackground(((AbsAdapterBackgrounds.IBackground) background).getUri());
            }
        });
    }

    @Override
    protected boolean drawViewToolCustom(Canvas canvas, boolean forceAttention) {
        // mViewMatrixS scales project coordinates to view pixels; the text position and the
        // folding rectangles are multiplied by it.
        final float s = mViewMatrixS;
        RectF full = getFullRectBleed();

        // The return value is false when attention is not forced; otherwise it is whatever
        // getTransformation reports for the animation.
        boolean ret = forceAttention;

        if (forceAttention) {
            // The animation is built and started only on the first forced call; nothing here
            // clears it, so later forced calls reuse the same instance.
            if (mAttentionAnim == null) {
                mAttentionAnim = new AnimationAlpha(0, (float) Math.PI);
                mAttentionAnim.setInterpolator(new LinearInterpolator());
                mAttentionAnim.setDuration(5000);
                mAnimTransformation = new Transformation();
                mAttentionAnim.start();
            }

            ret = mAttentionAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mAnimTransformation);

            if (ret) {
                // With the transformation alpha between 0 and π, sin(2·alpha) covers two periods,
                // and abs turns this into two pulses per run: alpha π/4 gives 1 (peak), and π/2
                // gives 0.
                float alpha = Math.abs((float) Math.sin(mAnimTransformation.getAlpha() * 2));

                int currentColor = mController.getContext().getResources().getColor(R.color.fg_80);

                // The channels are blended toward white as colour + (255 − colour)·alpha; for a
                // channel of 128 and alpha 0.5, this gives 128 + 63.5 = 191.5, cast to 191.
                Vec3f currentColor3 = new Vec3f(Color.red(currentColor), Color.green(currentColor), Color.blue(currentColor));
                Vec3f active = new Vec3f(0xff, 0xff, 0xff);
                active = active.sub(currentColor3);
                active.scale(alpha);
                currentColor3.add(active);

                mHintTextPaint.setARGB(255, (int) currentColor3.x, (int) currentColor3.y, (int) currentColor3.z);

                // The rectangle alpha is scaled into 0..0xaa (170), so alpha 0.5 gives 85 while
                // the text stays opaque.
                alpha = alpha * 0xaa + 0x00;
                mHintFramePaint.setARGB((int) alpha, (int) currentColor3.x, (int) currentColor3.y, (int) currentColor3.z);
            }
        } else {
            // pick a transparent color
            mHintTextPaint.setColor(mController.getContext().getResources().getColor(R.color.fg_80));
            // Alpha 0 hides the folding rectangles drawn below; the RGB part has no visible
            // effect.
            mHintFramePaint.setARGB(0x00, 0x3d, 0x3d, 0x3d);
        }

        float textSize = mHintTextSize;
        float targetWidth = full.width() * s;
        // The text is shrunk only when it is wider than the scaled bleed rectangle: a width of 400
        // against a target of 300 multiplies the size by 0.75.
        if (mHintTextWidth > targetWidth) {
            textSize *= targetWidth / mHintTextWidth;
        }

        mHintTextPaint.setTextSize(textSize);

        // The text starts at the view-space centre of the bleed rectangle minus half its scaled
        // width; with a base width of 400 and a factor of 0.75, that is 150 px left of centre.
        float x = (full.left + full.width() / 2) * s - mHintTextWidth / 2f * textSize / mHintTextSize;

        // The baseline sits one text size below the bottom edge of the bleed rectangle, so the
        // hint appears under the artwork.
        float y = full.bottom * s + textSize;
        canvas.drawText(mHintText, x, y, mHintTextPaint);

        // draw folding rectangles
        if (mArtworkDrawer != null) {
            // Folding rectangles are in the drawer's target space; each edge is scaled by bleed
            // size / target size and then by s. For example, left 100 with target width 1000,
            // bleed width 500 and s 2 gives 100 px.
            for (FoldingRectPosition rectPosition : mArtworkDrawer.getFoldingRectPositions()) {
                canvas.drawRect(rectPosition.left * s * getFullRectBleed().width() / mArtworkDrawer.getTargetWidth(),
                        rectPosition.top * s * getFullRectBleed().height() / mArtworkDrawer.getTargetHeight(),
                        rectPosition.right * s * getFullRectBleed().width() / mArtworkDrawer.getTargetWidth(),
                        rectPosition.bottom * s * getFullRectBleed().height() / mArtworkDrawer.getTargetHeight(),
                        mHintFramePaint);
            }
        }

        // call super last
        super.drawViewToolCustom(canvas, forceAttention);

        // super's result is discarded; the caller sees only the animation state.
        return ret;
    }
}
