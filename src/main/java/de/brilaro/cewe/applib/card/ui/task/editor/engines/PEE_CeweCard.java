/*
 * Extends the base edit engine with card-specific behaviour. Dropped content is routed according
 * to whether the current page group is real and whether it carries a design: designs, backgrounds,
 * background colours, images and text each have their own rules. Applying a design or a background
 * runs off the main thread, and a try-lock per operation turns a second request into a no-op while
 * the first is still running. An inner button set draws, hit-tests and clicks on-page buttons that
 * offer to turn the card into its duplex article. The card editor, the optional callbacks and the
 * two locks are shared by all of these paths.
 */
package de.brilaro.cewe.applib.card.ui.task.editor.engines;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.brilaro.wdg.IMatrix;
import com.brilaro.wdg.RectF;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.androidstandard.progress.ViewProgressTaskList;
import de.brilaro.android.core.utils.Destroyables;
import de.brilaro.android.sourcemanager.DefaultSourceNameProvider;
import de.brilaro.cewe.applib.card.R;
import de.brilaro.cewe.applib.card.ui.task.editor.bars.DnD.DnDIHandlerDesign;
import de.brilaro.cewe.applib.card.ui.task.editor.util.Utils;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.CWInternetErrorCallback;
import de.brilaro.cewe.applib.core.ui.model.FontSettings;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewDragTargets;
import de.brilaro.cewe.card.CardEditor;
import de.brilaro.cewe.card.ProjectDocumentCard;
import de.brilaro.cewe.card.designs.Design;
import de.brilaro.cewe.resources.CWColor;
import de.brilaro.cewe.resources.CWResources;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.AreaProductionBackground;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.lang.Function;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Optional;
import std.concurrent.Exec;
import std.concurrent.FlatLock;
import std.concurrent.Task;
import std.datasource.abstractions.dao.Id;

public class PEE_CeweCard extends PEE_Cewe {

    /**
     * Guards setDesign: tryLock refuses a second design while one is still being applied, and the
     * future's onFinished callback releases it.
     */
    private FlatLock setDesignLock = new FlatLock();

    /**
     * Hooks the host registers through setCardCallbacks; every caller reads the field into a local
     * first and skips the call when it is null.
     */
    public interface CardSpecificCallbacks {
        void onDesignSet(Id id);
        void selectDesignInPicker(Design design);
        void makeUndoSnapshot(HistoryAction action);
        void onModelChanged();
        void invalidateRenderEngine();
    }

    /**
     * May be null until setCardCallbacks runs, so each use null-checks a local copy.
     */
    CardSpecificCallbacks mCardCallbacks;

    /**
     * Must be assigned before MyExtraButtons is built, because the button constructor and
     * visibility checks read it.
     */
    CardEditor mCardEditor;
    private PTE_CeweCard.ExtraButtons mExtraButtons;
    /**
     * Collects futures started here, such as the one from setBackground, so they can be handled
     * together.
     */
    Destroyables mDestroyables = new Destroyables();

    @Override
    protected boolean drawViewToolCustom(Canvas canvas, boolean isBackground)
    {
        // Because || short-circuits, the extra buttons are drawn only when the base implementation
        // returns false.
        return super.drawViewToolCustom(canvas, isBackground) || mExtraButtons.drawButtons(canvas);
    }

    @Override
    protected ListenableFuture<List<String>> setBackground(final Object content, final RectF areaRect)
    {
        ListenableFuture<List<String>> ret;
        // A fresh monitor used only to block the caller until the background task has actually
        // started.
        Object lock = new Object();
        synchronized (lock) {
            // The caller still holds the monitor while submitting, so the task's synchronized
            // block cannot be entered until lock.wait() releases it; that ordering keeps the
            // notify from firing before the wait.
            ret = GCD.submit("setBackground", new Callable<List<String>>()
            {
                @Override
                public List<String> call() throws Exception {
                    synchronized (lock) {
                        lock.notify();
                    }

                    return setBackgroundSync(content, areaRect);
                }
            });
            try {
                // Returns after the task has started running, not after it has finished; the
                // result still arrives through the future.
                lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                // If the wait is interrupted, the future is cancelled and handed back without
                // being registered in mDestroyables.
                ret.cancel(true);
                return ret;
            }
        }
        mDestroyables.addFuture(ret);
        return ret;
    }

    protected List<String> setBackgroundSync(final Object content, final RectF areaRect)
    {
        // Targets whichever page group the engine is showing at the moment of the call.
        return setBackgroundSync(content, areaRect, getProjectGroupId());
    }

    private List<String> setBackgroundSync(final Object content, final RectF areaRect, final GroupId groupId)
    {
        // Locks the card document so the design check and the background change cannot interleave
        // with other document edits that lock the same object.
        synchronized (mCardEditor.getDocument()) {
            // Production backgrounds are set only on groups without a design; designed groups
            // return an empty list and their colours are handled in setBackgrounds instead.
            if (mCardEditor.getDesign(groupId) == null) {
                // content must be an IBackground here, or this cast throws ClassCastException.
                AbsAdapterBackgrounds.IBackground background = (AbsAdapterBackgrounds.IBackground)content;
                AreaProductionBackground areaProductionContent = mCardEditor.setProductionBackground(groupId, background.getUri());
                List<String> touchedAreaIds = new ArrayList<>();
                // No area was created or changed, so the caller receives an empty list rather than
                // null.
                if (areaProductionContent == null) {
                    return touchedAreaIds;
                }
                // The list holds at most one id, that of the area carrying the new production
                // background.
                touchedAreaIds.add(areaProductionContent.getArea().getId());
                return touchedAreaIds;
            } else {
                return new ArrayList<>();
            }
        }
    }

    /**
     * Owns the on-page buttons: drawButtons measures and positions them, and getButtonAt and
     * onClickButton hit-test and fire them using the positions recorded at draw time.
     */
    class MyExtraButtons implements PTE_CeweCard.ExtraButtons
    {
        /**
         * Starts as an all-null array sized to the Button enum; it is replaced by the two real
         * buttons unless price lookup throws, in which case the null checks below make every
         * method a no-op.
         */
        AButton mButtons[] = new AButton[Button.values().length];

        MyExtraButtons()
        {
            // The resource factory supplies the article provider that prices the duplex upgrade.
            CWResources rec = mController.getCEWE().getModule(CWMResources.class).getFactory();
            try {
                // The first button is text only, with no symbol and no drawable, and shows the
                // price difference between the duplex article and the current article; the second
                // carries the MAKE_DUPLEX symbol and performs the switch.
                mButtons = new AButton[]{
                        new OnPageButton(null, 0,
                                mController.getResources().getString(R.string.editor_unlock_inside_pages_for_design_text,
                                        mCardEditor.getDuplexArticle() != 0? Formatter.formatMoney(mController.getContext(),
                                        rec.getArticleProvider().getArticleBasePrice(mCardEditor.getDuplexArticle()).subtract(rec.getArticleProvider().getArticleBasePrice(mCardEditor.getDocument().getArticleIdAsInt()))):""),
                                () -> {
                                    // Both buttons use the same visibility rule: shown only on a
                                    // group that isRealGroup rejects, and only when a duplex
                                    // article exists (non-zero).
                                    GroupId groupId = getProjectGroupId();
                                    return (!mCardEditor.isRealGroup(groupId) && mCardEditor.getDuplexArticle() != 0);
                                },
                                () -> {
                                }, 300, true),
                        new OnPageButton(Button.MAKE_DUPLEX, R.drawable.btn_rounded_red,
                                mController.getResources().getString(R.string.editor_unlock_inside_pages_for_design_button),
                                () -> {
                                    GroupId groupId = getProjectGroupId();
                                    return (!mCardEditor.isRealGroup(groupId) && mCardEditor.getDuplexArticle() != 0);
                                },
                                () -> {
                                    // After switching the document to duplex, onChangeArticleId
                                    // refreshes the model and records an ADD_PAGES undo snapshot.
                                    mCardEditor.makeDuplex();

                                    // call callback to change article
                                    onChangeArticleId();
                                }, 300, false)
                };
            } catch (EntityNotFoundException e) {
                e.printStackTrace();
            }

            // set enabled state
            for (AButton button : mButtons) {
                if (button != null) {
                    // Drawables start in the enabled state; text-only buttons ignore setState.
                    button.setState(new int[]{android.R.attr.state_enabled});
                }
            }
        }
        @Override
        @Nullable
        public PTE_CeweCard.ExtraButtons.Button getButtonAt(float screenX, float screenY)
        {
            // Converts screen coordinates into the space that drawButtons draws in, so they can be
            // compared with each button's lastPosition.
            IMatrix mat = mViewMatrix.getGraphics().createMatrix();
            // Dividing by mViewMatrixS undoes the canvas scale used in drawButtons.
            float point[] = new float[] {screenX / mViewMatrixS, screenY / mViewMatrixS};
            mat.preRotate(-getProjectOrientation().getRotationDegree(), getFullRectBleed().centerX(), getFullRectBleed().centerY());
            // preRotate by the negative angle and then invert yields a rotation by the positive
            // angle, which reverses the canvas rotation in drawButtons.
            mat.invert(mat);
            mat.mapPoints(point);
            for (int i = 0; i < mButtons.length; ++i) {
                AButton b = mButtons[i];
                // The first visible button containing the point wins; text-only buttons never
                // report a hit, so in practice only symbol buttons are returned.
                if (b != null && b.isVisible() && b.contains(point[0], point[1])) {
                    if (b.getSymbol() == null) {
                        return null;
                    }

                    return b.getSymbol();
                }
            }
            return null;
        }

        @Override
        public void setButtonState(PTE_CeweCard.ExtraButtons.Button button, int[] state)
        {
            AButton b;
            for (AButton bb : mButtons) {
                b = bb;
                // Matches on symbol; passing null would match the text-only button, whose symbol
                // is null.
                if (b != null && b.getSymbol() == button) {
                    if (b != null) {
                        b.setState(state);
                    }
                    return;
                }
            }
        }
        @Override
        public synchronized void onClickButton(PTE_CeweCard.ExtraButtons.Button button)
        {
            for (AButton bb : mButtons) {
                AButton b = bb;
                if (b != null && b.getSymbol() == button && b.isVisible()) {
                    Log.d(getClass(), "Click on " + button.name());
                    b.onClick();
                    return;
                }
            }
        }

        @Override
        public boolean drawButtons(Canvas canvas)
        {
            // Becomes true when at least one on-page button is visible, telling the caller
            // something was drawn.
            boolean ret = false;
            try {
                canvas.save();
                // Scale first, then rotate about the bleed centre; getButtonAt inverts exactly
                // this transform.
                canvas.scale(mViewMatrixS, mViewMatrixS);
                canvas.rotate(-getProjectOrientation().getRotationDegree(), getFullRectBleed().centerX(), getFullRectBleed().centerY());
                // Wrap width is two thirds of the cut width for a landscape card in default
                // orientation, otherwise two thirds of the cut height; for example a 900 by 600
                // cut gives 600, and a 600 by 900 cut also gives 600.
                int maxWidth = getFullRectCut().width() > getFullRectCut().height() && getProjectOrientation() == UtilWDYPPM.Orientation.DEFAULT ? (int) (getFullRectCut().width() * 2f / 3f) : (int) (getFullRectCut().height() * 2f / 3f);
                float buttonWidths[] = new float[mButtons.length];
                float buttonHeights[] = new float[mButtons.length];
                int totalHeight = 0;
                // The first pass measures the visible buttons and sums their heights so the whole
                // stack can be centred.
                for (int i = 0; i < mButtons.length; ++i) {
                    AButton button = mButtons[i];
                    if (button != null && button.isVisible() && button instanceof OnPageButton) {
                        button.setMaxWidth(maxWidth);
                        // One padding is added before the first measured button, matching the
                        // extra gap added after button 0 in the drawing pass.
                        if (totalHeight == 0) {
                            totalHeight += UIProperties.GetPadding();
                        }
                        Vec2f bSize = button.computeSize();
                        totalHeight += bSize.y;
                        buttonWidths[i] = bSize.x;
                        buttonHeights[i] = bSize.y;
                        ret = true;
                    }
                }

                // Centres the stack vertically on the cut rectangle; with a centre at 450 and a
                // total of 300 the first button starts at 300.
                float curTop = getFullRectCut().centerY() - totalHeight / 2;
                for (int i = 0; i < mButtons.length; ++i) {
                    AButton button = mButtons[i];
                    // A zero width marks a button skipped during measuring, since any measured
                    // size includes eight paddings.
                    if (buttonWidths[i] == 0) {
                        continue;
                    }
                    // Each button is centred horizontally on its own measured width.
                    button.draw(canvas, getFullRectCut().centerX() - buttonWidths[i] / 2f, curTop);
                    if (i == 0) {
                        curTop += UIProperties.GetPadding();
                    }
                    curTop += buttonHeights[i];
                }
            } finally {
                // Restored in finally so the scale and rotation cannot leak into later drawing if
                // a button throws.
                canvas.restore();
            }
            return ret;
        }

          /**
           * A button drawn onto the page: optional drawable background, wrapped centred text, a
           * visibility predicate and a click action.
           */
          class OnPageButton extends AButton
          {
              Button symbol;
              TextPaint textPaint;
              Drawable drawable;
              String textToShow;
              StaticLayout textLayout;
              Vec2f lastPosition;
              /**
               * Negative infinity until computeSize runs; draw reads it for the drawable bounds,
               * so computeSize must come first.
               */
              Vec2f computedSize = new Vec2f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
              Runnable onClick;
              Callable<Boolean> isVisible;
              boolean useMaxSpace;
              OnPageButton(Button symbol, int drawableIndex, String textToShow, Callable<Boolean> isVisible, Runnable onClick, int maxWidth, boolean useMaxSpace)
              {
                  // A drawableIndex of 0 means no background drawable, which also makes the button
                  // text only and unclickable.
                  drawable = drawableIndex != 0 ? mController.getResources().getDrawable(drawableIndex) : null;
                  this.textToShow = textToShow;
                  this.onClick = onClick;
                  textPaint = new TextPaint();
                  if (drawableIndex != 0) {
                      // White text is used only on top of a drawable; text-only buttons keep the
                      // paint's default colour.
                      textPaint.setColor(Color.WHITE);
                  }
                  textPaint.setTextSize(UIProperties.dipToPix(32f, 16f));
                  textPaint.setAntiAlias(true);
                  textPaint.setFlags(textPaint.getFlags() | Paint.LINEAR_TEXT_FLAG);
                  textPaint.setTextAlign(Paint.Align.LEFT);
                  // With a negative-infinity position, x < -inf + size is false, so contains
                  // reports no hit before the first draw.
                  lastPosition = new Vec2f(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
                  this.isVisible = isVisible;
                  this.symbol = symbol;
                  this.useMaxSpace = useMaxSpace;
                  // This initial layout uses the constructor's width; setMaxWidth replaces it
                  // before each measure in drawButtons.
                  textLayout = new StaticLayout(textToShow, 0, textToShow.length(), textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
              }

              @Override
              void draw(Canvas canvas, float x, float y)
              {
                  if (drawable != null) {
                      // The drawable fills the box sized by computeSize, which includes padding
                      // around the text.
                      drawable.setBounds(new Rect((int)x, (int)y, (int)(x + computedSize.x), (int)(y + computedSize.y)));
                      drawable.draw(canvas);
                  }

                  int heightOfFirstLine = 0;
                  for (int i=0; i < textLayout.getLineCount(); ++i) {
                      Rect lineBounds = new Rect();
                      textLayout.getLineBounds(i, lineBounds);
                      // Each line is measured by its actual ink bounds, so it can be centred on
                      // its visible width rather than the layout width.
                      String line = textToShow.substring(textLayout.getLineStart(i), textLayout.getLineEnd(i));
                      Rect actualLineBounds = new Rect();
                      textPaint.getTextBounds(line, 0, line.length(), actualLineBounds);
                      if (i == 0) {
                          heightOfFirstLine = actualLineBounds.height();
                      }
                      // The baseline sits four paddings below the top, half of the eight paddings
                      // that computeSize adds, plus the line's layout offset and the first line's
                      // ink height.
                      canvas.drawText(line, x + (computedSize.x - actualLineBounds.width()) / 2, y + UIProperties.GetPadding() * 4 + lineBounds.top + heightOfFirstLine, textPaint);
                  }
                  // Remembers where the button was drawn, for contains to hit-test against.
                  lastPosition = new Vec2f(x, y);
              }

              @Override
              void setState(int[] state)
              {
                  if (drawable != null) {
                      drawable.setState(state);
                  }
              }

              @Override
              boolean contains(float x, float y)
              {
                  // text-only buttons can't be hit
                  if (drawable == null) {
                      return false;
                  }

                  // Half-open box test: the left and top edges count as inside, the right and
                  // bottom edges do not.
                  return x >= lastPosition.x && y >= lastPosition.y && x < lastPosition.x + computedSize.x && y < lastPosition.y + computedSize.y;
              }

              @Override
              Vec2f computeSize()
              {
                  Rect allLineBounds = null;
                  int offset = 0;
                  for (int i=0; i < textLayout.getLineCount(); ++i) {
                      Rect lineBounds = new Rect();
                      textLayout.getLineBounds(i, lineBounds);
                      String line = textToShow.substring(textLayout.getLineStart(i), textLayout.getLineEnd(i));
                      Rect actualLineBounds = new Rect();
                      textPaint.getTextBounds(line, 0, line.length(), actualLineBounds);
                      // The first line's top becomes the offset, so all lines are shifted to make
                      // the block start at y = 0.
                      if (allLineBounds == null) {
                          offset = -lineBounds.top;
                      }
                      lineBounds.top += offset;
                      lineBounds.bottom += offset;
                      if (allLineBounds == null) {
                          allLineBounds = lineBounds;
                      } else {
                          // Later lines only extend the bottom and widen the horizontal extent;
                          // the union spans from the first line's top to the last line's bottom.
                          allLineBounds.bottom = lineBounds.bottom;
                          allLineBounds.right = Math.max(allLineBounds.right, lineBounds.right);
                          allLineBounds.left = Math.min(allLineBounds.left, lineBounds.left);
                      }
                  }
                  // Adds eight paddings to each dimension, four on every side; for a 200 by 40
                  // text block with padding 10 the size is 280 by 120.
                  computedSize = new Vec2f(allLineBounds.width() + UIProperties.GetPadding() * 8, allLineBounds.height() + UIProperties.GetPadding() * 8);
                  return computedSize;
              }

              @Override
              void onClick()
              {
                  Log.d(getClass(), "onClick " + Thread.currentThread().getId());
                  onClick.run();
              }

              @Override
              boolean isVisible()
              {
                  try {
                      // The predicate's checked exceptions are rethrown unchecked, so a failing
                      // visibility check surfaces from drawing or hit-testing.
                      return isVisible.call();
                  } catch (Exception e) {
                      throw new RuntimeException(e);
                  }
              }

              @Override
              Button getSymbol()
              {
                  return symbol;
              }

              @Override
              void setMaxWidth(int width)
              {
                  // Buttons that do not use the maximum space wrap at 1.2 times their single-line
                  // text width, capped by the given width; text 200 wide with a maximum of 600
                  // wraps at 240.
                  if (!useMaxSpace) {
                      Rect textBounds = new Rect();
                      textPaint.getTextBounds(textToShow, 0, textToShow.length(), textBounds);
                      width = Math.min((int) (textBounds.width() * 1.2), width);
                  }
                  // Rebuilds the layout with includepad true, unlike the constructor's layout.
                  textLayout = new StaticLayout(textToShow, 0, textToShow.length(), textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
              }
          }

        /**
         * Shared contract for the button set; only OnPageButton is measured and drawn by
         * drawButtons.
         */
        abstract class AButton
        {
            abstract void draw(Canvas canvas, float x, float y);

            abstract void setState(int[] state);

            abstract boolean contains(float screenX, float screenY);

            abstract Vec2f computeSize();
            abstract void onClick();
            abstract boolean isVisible();
            @Nullable abstract PTE_CeweCard.ExtraButtons.Button getSymbol();

            abstract void setMaxWidth(int width);
        }
    }

    public PTE_CeweCard.ExtraButtons getExtraButtons()
    {
        return mExtraButtons;
    }

    public synchronized void setCardCallbacks(CardSpecificCallbacks callbacks) {
        mCardCallbacks = callbacks;
    }

    protected void onChangeArticleId()
    {
        // Reads the field once so the null check and both calls use the same callback object.
        CardSpecificCallbacks neededCallbacks = mCardCallbacks;
        if (neededCallbacks != null) {
            neededCallbacks.onModelChanged();
            // The model is refreshed before the undo snapshot is taken, so the snapshot reflects
            // the changed article.
            neededCallbacks.makeUndoSnapshot(HistoryAction.ADD_PAGES);
        }
    }

    public PEE_CeweCard(UIController ctrl, ImageController imageDataController, int app_or_sys, float density, AreaHelper areaHelper, CardEditor cardEditor, SnapController snapController, ImagePreviewsCallbacks callbacks)
    {
        // The graphics object comes from the controller, so the base engine draws with the
        // controller's engine graphics.
        super(ctrl, ctrl.getGraphicsForEngines(), imageDataController, app_or_sys, density, areaHelper, snapController, callbacks);
        mCardEditor = cardEditor;
        // Built last because its constructor reads mCardEditor and the controller.
        mExtraButtons = new MyExtraButtons();
    }

    @Override
    public boolean setContent(final Object content, Vec2f gListViewPos, IProjectEditEngine.OnSetContentListener doneCallback)
    {
        final IProjectEditEngine.OnSetContentListener done = doneCallback;
        // Design drops are accepted on any group; the design is applied asynchronously and true is
        // returned before it finishes.
        if (content instanceof DnDIHandlerDesign.DropDesign) {
            setDesign(((DnDIHandlerDesign.DropDesign) content).designId, new Runnable() {
                @Override
                public void run()
                {
                    CardSpecificCallbacks neededCallbacks = mCardCallbacks;
                    if (neededCallbacks != null) {
                        neededCallbacks.onDesignSet(((DnDIHandlerDesign.DropDesign) content).designId);
                    }

                    // Reloads the editor model from the document after the new design has been
                    // written into it.
                    mCardEditor.setModel(mCardEditor.getDocument());

                    if (done != null) {
                        done.onSetContent(Optional.<String>none(), HistoryAction.SET_CONTENT);
                    }
                }
            });
            return true;
        }

        // All content other than designs is refused on groups that isRealGroup rejects.
        if (!mCardEditor.isRealGroup(getProjectGroupId())) {
            return false;
        }

        if (content instanceof AbsAdapterBackgrounds.IBackground) {
            // A background dropped on a specific section, such as all pages or only inner pages,
            // is applied to several page groups through setBackgrounds.
            if (mSetContentSection != null) {
                setBackgrounds((AbsAdapterBackgrounds.IBackground) content, mSetContentSection, done);
                return true;
            } else {
                // Without a section, only a plain background colour is accepted, and only when the
                // marked object is an HTML area, whose background colour it sets.
                if (content instanceof AdapterBackgrounds.BackgroundColor) {
                    final Area markedObj = getObjMarked();
                    if (markedObj == null) {
                        return false;
                    } else if (!markedObj.hasAbstraction(AreaHtml.class)) {
                        return false;
                    } else {
                        AreaHtml html = markedObj.getAbstraction(AreaHtml.class);
                        html.setBackgroundColor(((AdapterBackgrounds.BackgroundColor) content).getColor().getColor());
                        if (done != null) {
                            done.onSetContent(Optional.some(html.getArea().getId()), HistoryAction.SET_CONTENT);
                        }

                        return true;
                    }
                } else {
                    return false;
                }
            }
        } else if (mCardEditor.groupHasDesign(getProjectGroupId())) {
            // Groups with a design refuse templates, because the design supplies the layout.
            if (content instanceof Template) {
                return false;
            }

            // When an object is marked, the content goes to the base engine, presumably to replace
            // or edit that object.
            if (getObjMarked() != null) {
                return super.setContent(content, gListViewPos, done);
            } else {
                if (content instanceof IProjectEditEngine.VirtualDataObjectWithType) {
                    // With no marked object, new images are allowed only if the design document
                    // for this page allows them; the page picks one of four documents by
                    // logicalPageNumber % 4, so page 6 uses document 2.
                    if (!mCardEditor.getDesign(getProjectGroupId()).getDesignDocs()[getProjectGroupId().getLogicalPageNumber() % 4].allowsNewImages()) {
                        return false;
                    }
                    return super.setContent(content, gListViewPos, done);
                } else if (content instanceof FontSettings) {
                    // New text follows the same rule through allowsNewText on the same design
                    // document.
                    if (!mCardEditor.getDesign(getProjectGroupId()).getDesignDocs()[getProjectGroupId().getLogicalPageNumber() % 4].allowsNewText()) {
                        return false;
                    }
                    return super.setContent(content, gListViewPos, done);
                }
            }
        } else {
            // Groups without a design use the base engine's behaviour unchanged.
            return super.setContent(content, gListViewPos, done);
        }
        // Reached by designed groups with no marked object when the content is neither an image
        // object nor font settings.
        return false;
    }

    public void setDesign(final Id designId, Runnable onDone) {
        // A call made while another design is being applied returns at once, and its onDone never
        // runs.
        if(!setDesignLock.tryLock()) {
            return;
        }

        ListenableFuture<Object> result = GCD.submit("setDesign", new Callable<Object>()
        {
            @Override
            public Object call() throws Exception
            {
                final ProjectDocumentCard projectCard = (ProjectDocumentCard) getData();
                // Locks the project card so the design change, model refresh and re-cropping
                // happen as one unit relative to other code that locks it.
                synchronized (projectCard) {
                    // Remembered so the previous design can be restored if downloading or applying
                    // the new one fails.
                    String oldDesignId = projectCard.getDesign(0);
                    try {
                        // Index 0 selects the card's design slot; only the last segment of the id
                        // is stored.
                        projectCard.setDesign(0, designId.getLastSegment());
                        // The first downloaded requirement is expected to be the Design itself;
                        // other requirements are fetched along with it.
                        Design design = (Design) Utils.downloadRequirements(mController, projectCard).get(0);
                        // The design is applied to the four card page groups, both exterior and
                        // interior, front and back.
                        design.applyToPPM(mController.getCEWE().getModule(CWMResources.class).getFactory(), projectCard,
                                new GroupId[] {
                                    GroupId.Exterior_Front0, GroupId.Exterior_Back0,
                                    GroupId.Interior_Back0, GroupId.Interior_Front0
                                },
                                getProject().getData());

                        projectCard.setNonDefaultOrientation(false);
                        mCardEditor.setModel(mCardEditor.getDocument());

                        // After a design is applied, image areas in designed groups are re-cropped
                        // to centre their images inside the design's frames.
                        for (Group group : getData().getGroups()) {
                            Design groupDesign = mCardEditor.getDesign(group.getId());
                            if (groupDesign != null) {
                                for (Area area : group.getSortedAreas()) {
                                    // Areas with alternative production content are skipped, as
                                    // are empty image areas, which have no image size to crop
                                    // against.
                                    if (area.hasAbstraction(AreaImage.class) && area.getMarkers().get(Markers.Namespace.AREA_ALTERNATIVE_PRODUCTION_CONTENT).getSize() == 0) {
                                        if (!area.getAbstraction(AreaImage.class).isEmpty()) {
                                            UtilWDYPPM.scale_cropCenter(mImagePreviewsCallbacks.getImageSizeOf(area), area.getAbstraction(AreaImage.class));
                                        }
                                    }
                                }
                            }
                        }
                        return null;
                    } catch (final Exception e) {
                        // Rollback: the old design id is restored before the model is reloaded, so
                        // the editor returns to its previous state.
                        projectCard.setDesign(0, oldDesignId);
                        // Error dialogs need the UI thread, so the dialog is posted instead of
                        // shown from this worker thread.
                        mController.post(new Runnable() {
                            @Override
                            public void run() {
                                Dlg.fixShowError(mController.getContext(), new Err(new Throwable(), e), Optional.some(new DefaultSourceNameProvider()), Optional.some(new CWInternetErrorCallback(mController)));
                            }
                        });

                        mCardEditor.setModel(mCardEditor.getDocument());

                        CardSpecificCallbacks neededCallbacks = mCardCallbacks;
                        if (neededCallbacks != null) {
                            // Moves the picker's selection back to the design the group really has
                            // after the rollback.
                            neededCallbacks.selectDesignInPicker(mCardEditor.getDesign(getProjectGroupId()));
                        }
                        // Rethrown so the future fails and onCompleted, and with it onDone, is not
                        // reached through the success path.
                        throw e;
                    }
                }
            }
        });

        result.addCallback(new PostFutureCallback<Object>() {
            @Override
            protected void onCompleted(Object o) {
                // onDone runs only from onCompleted, the success callback.
                super.onCompleted(o);
                if (onDone != null) {
                    onDone.run();
                }
            }

            @Override
            public void onFinished() {
                super.onFinished();
                // The design lock is released in onFinished, separately from onDone in
                // onCompleted.
                setDesignLock.unlock();
            }
        });

        // Shows progress at once and cannot be cancelled, because a half-applied design would
        // leave the document inconsistent.
        mController.getFutureManager()
                .prepare(result)
                .setCancelable(false)
                .setProgressDelay(0)
                .attach();
    }

    void setBackgrounds(final @NotNull AbsAdapterBackgrounds.IBackground content, final @NotNull ViewDragTargets.DropSection section, final @Nullable IProjectEditEngine.OnSetContentListener done)
    {
        // A second background request while one is running is dropped without calling done.
        if (!mSetBackgroundLock.tryLock()) {
            return;
        }

        Task spawnTask = Task.create(Exec.inBackground(), () ->
        {
            // Four logical pages make up one card, so page 6 belongs to card 1 (6 / 4).
            int cardIndex = getProjectGroupId().getLogicalPageNumber() / 4;
            // At most four targets are added; each pairs a page group with the single-page bleed
            // plane.
            List<PEE_Cewe.ToApply> toApply = new ArrayList<>(8);

            switch (section) {
                case APPLY_TO_CURRENT_PAGE: {
                    toApply.add(new PEE_Cewe.ToApply(getProjectGroupId(), PlaneType.SinglePageBleed));
                    break;
                }
                case APPLY_TO_INNER_PAGES: {
                    // The first flag is false for the inner-page targets and true for the
                    // outer-page targets; each side adds the two groups that differ in the second
                    // flag.
                    toApply.add(new PEE_Cewe.ToApply(GroupId.getCardGroup(cardIndex, false, false), PlaneType.SinglePageBleed));
                    toApply.add(new PEE_Cewe.ToApply(GroupId.getCardGroup(cardIndex, false, true), PlaneType.SinglePageBleed));
                    break;
                }
                case APPLY_TO_OUTER_PAGES: {
                    toApply.add(new PEE_Cewe.ToApply(GroupId.getCardGroup(cardIndex, true, false), PlaneType.SinglePageBleed));
                    toApply.add(new PEE_Cewe.ToApply(GroupId.getCardGroup(cardIndex, true, true), PlaneType.SinglePageBleed));
                    break;
                }
                case APPLY_TO_ALL_PAGES: {
                    toApply.add(new PEE_Cewe.ToApply(GroupId.getCardGroup(cardIndex, false, false), PlaneType.SinglePageBleed));
                    toApply.add(new PEE_Cewe.ToApply(GroupId.getCardGroup(cardIndex, false, true), PlaneType.SinglePageBleed));
                    toApply.add(new PEE_Cewe.ToApply(GroupId.getCardGroup(cardIndex, true, false), PlaneType.SinglePageBleed));
                    toApply.add(new PEE_Cewe.ToApply(GroupId.getCardGroup(cardIndex, true, true), PlaneType.SinglePageBleed));
                    break;
                }
                default:
                    // Sections other than these four fail the background task.
                    throw new IllegalArgumentException("unsupported section: " + section.name());
            }

            Function<PEE_Cewe.ToApply, Boolean> f = new Function<PEE_Cewe.ToApply, Boolean>() {
                @Override
                public Boolean apply(PEE_Cewe.ToApply toApply)
                {
                    GroupId groupId = toApply.group;
                    // Groups without a design get a production background through
                    // setBackgroundSync, sized to the group's single-page bleed plane.
                    if (!mCardEditor.groupHasDesign(groupId)) {
                        try {
                            setBackgroundSync(content, mCardEditor.getDocument().getPlaneBounds(groupId, toApply.plane), groupId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure on one group is printed and reported as false, and the
                            // remaining groups are still processed.
                            return false;
                        }
                    } else {
                        // Designed groups accept only colours, from either the colour picker or a
                        // colour swatch; image backgrounds return false for them.
                        CWColor newColor = null;
                        if (content instanceof AdapterBackgrounds.BackgroundColorPicker) {
                            newColor = ((AdapterBackgrounds.BackgroundColorPicker) content).getColor();
                        } else if (content instanceof AdapterBackgrounds.BackgroundColor) {
                            newColor = ((AdapterBackgrounds.BackgroundColor) content).getColor();
                        }
                        if (newColor == null) {
                            return false;
                        }

                        for (Area area : mCardEditor.getDocument().getGroup(groupId).getSortedAreas()) {
                            // Only HTML areas whose restrictions allow a variable background
                            // behind fixed content are recoloured; the other areas keep the
                            // design's look.
                            if (!area.hasAbstraction(AreaHtml.class) ||
                                    !area.getMarkerHelper().getRestrictions().has(Markers.AreaRestrictionFlag.FIXED_CONTENT_VARIABLE_BACKGROUND)) {
                                continue;
                            }

                            AreaHtml html = area.getAbstraction(AreaHtml.class);
                            html.setBackgroundColor(newColor.getColor());
                        }
                    }
                    return true;
                }
            };

            try {
                // Blocks this background thread until every target has been processed, so whenDone
                // sees the finished result.
                applyToEach(f, toApply).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            return std.Result.none();
        }).whenDone(Exec.inMain(), (result) ->
        {
            try {
                if (done != null) {
                    // No area id is reported, because several groups and areas may have changed.
                    done.onSetContent(Optional.<String>none(), HistoryAction.SET_CONTENT);
                }

                CardSpecificCallbacks neededCallbacks = this.mCardCallbacks;
                if (neededCallbacks != null) {
                    // Forces the render engine to redraw the changed backgrounds.
                    neededCallbacks.invalidateRenderEngine();
                }

                return std.Result.none();
            } finally {
                // Released in finally so a throwing listener cannot leave background drops locked
                // for good.
                mSetBackgroundLock.unlock();
            }
        });



        // Runs the task behind a progress dialog that cannot be cancelled.
        Dlg.showTask(mController.getContext(), Optional.none(), ViewProgressTaskList.TaskType.NOT_CANCELABLE, spawnTask);
    }
    /**
     * Guards setBackgrounds; it is taken before the task is built and released only in the
     * main-thread completion handler.
     */
    FlatLock mSetBackgroundLock = new FlatLock();
}
