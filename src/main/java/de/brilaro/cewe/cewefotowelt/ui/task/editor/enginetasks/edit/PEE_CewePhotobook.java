/*
 * Edits a photobook spread on top of the shared edit engine it extends. It draws "add pages" and
 * "remove pages" buttons on the right half of the last double page and exposes their bounds and
 * enabled states to the touch side. Background and template drops are routed to the cover, the
 * left page or the right page according to plane position or the pending apply section. Text style
 * drops are applied to an area's HTML abstraction. Shared state ties the calls together:
 * setLastPageGrpId decides button visibility, the enabled flags drive the button drawables through
 * setToolMode, and setContent consumes mSetContentSection once per drop.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.DrawableContainer;

import com.brilaro.wdg.RectF;
import com.brilaro.wdg.RuntimeContext;
import com.brilaro.wdg.TextStyle;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.editor.adapter.AbsAdapterBackgrounds;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.SnapController;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.ImagePreviewsCallbacks;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit.PEE_Cewe;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.book.BookEditor;
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.book.DesignStyleV2.exceptions.ApplicationException;
import de.brilaro.cewe.book.render.ArtworkDrawerPhotobook;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.touch.PTE_CewePhotobook;
import de.brilaro.cewe.resources.AddonCategory;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.resources.BackgroundProvider;
import de.brilaro.cewe.resources.designstyle.V2.model.Text;
import de.brilaro.cewe.resources.layout.Template;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.PlaneType;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.cewe.xtci.enums.DeliveryType;
import de.brilaro.cewe.xtci.model.AddOn;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.lang.NotYetImplementedException;
import de.brilaro.core.log.Log;
import de.brilaro.core.math.Vec2f;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.LoggerFactory;

import std.Optional;
import std.annotations.NotInMain;
import std.datasource.abstractions.dao.Id;

/**
 * Implements PageButtons so the touch task can ask whether the page buttons are visible or enabled
 * and where they were last drawn.
 */
public class PEE_CewePhotobook extends PEE_Cewe implements PTE_CewePhotobook.PageButtons
{
    /**
     * Book model operations used throughout: background assignment per side or cover, page
     * emptiness checks and area property rules.
     */
    private final BookEditor mBookEditor;

    /**
     * Set from outside through setLastPageGrpId and compared with the current group id to decide
     * whether the page buttons are shown.
     */
    private GroupId mGrpIdLastPage;

    /**
     * The bounds of these drawables double as the hit rectangles returned to the touch side, and
     * drawViewToolCustom rewrites them on every draw.
     */
    private DrawableContainer mBtnAddPages,mBtnRemovePages;
    /**
     * Unscaled button width in pixels, fixed in the constructor: 230dip when a price suffix is
     * shown, 200dip otherwise.
     */
    private final int mBtnAddRemWidth;
    private int mBtnAddRemHeight;
    private boolean mBtnAddEnabled,mBtnRemEnabled;
    /**
     * Child indices passed to DrawableContainer.selectDrawable by setToolMode to pick the enabled,
     * disabled or pressed look.
     */
    private static final int BTN_ENABLED = 0;
    private static final int BTN_DISABLED = 1;
    private static final int BTN_PRESSED = 2;
    private BackgroundProvider mBackgroundProvider;
    private String mBtnAddText;
    private String mBtnRemText;
    private int mBtnAddRemTextSize;
    private Paint mBtnAddRemTextPaint;
    /**
     * Measured at the unscaled text size in the constructor; drawing multiplies the centering
     * offset by the scale factor instead of measuring again.
     */
    private float mBtnAddTextWidth;
    private float mBtnRemTextWidth;
    private int mBtnAddRemTextPaddingTop;
    private final ArtworkDrawerPhotobook mArtworkDrawer;


    /**
     * Sizes the buttons for the screen class, loads the platform button drawables and asks the
     * article provider for the page step and the add-on price to build both labels. Text widths
     * are measured last because they depend on the final labels.
     */
    public PEE_CewePhotobook(UIController context, ImageController imageController, int cacheSlotCount, float densityScale, AreaHelper areaHelper, BookEditor bookEditor, SnapController snapController, ImagePreviewsCallbacks imagePreviewCallbacks, ArtworkDrawerPhotobook artworkDrawer)
    {
        super(context, context.getGraphicsForEngines(), imageController, cacheSlotCount, densityScale, areaHelper, snapController, imagePreviewCallbacks);
        Resources rsrc = context.getResources();

        // Button height is 30dip on phones, 48dip on big tablets and 40dip otherwise.
        mBtnAddRemHeight = UIProperties.dipToPix(UIProperties.IsScreenSmarphone() ? 30f : UIProperties.IsScreenTabletBig() ?  48f : 40f);

        mArtworkDrawer = artworkDrawer;
        mBtnAddPages = (DrawableContainer) rsrc.getDrawable(android.R.drawable.btn_default_small);
        // Zero width at first; real bounds are only set the first time the buttons are drawn.
        mBtnAddPages.setBounds(0,0,0,mBtnAddRemHeight);
        mBtnAddPages.selectDrawable(BTN_ENABLED);
        mBtnRemovePages = (DrawableContainer)rsrc.getDrawable(android.R.drawable.btn_default);
        mBtnRemovePages.setBounds(0,0,0,mBtnAddRemHeight);
        mBtnRemovePages.selectDrawable(BTN_ENABLED);

        mBookEditor = bookEditor;


        mBackgroundProvider = context.getCEWE().getModule(CWMResources.class).getFactory().getBackgroundProvider();


        Money addOnPrice = null;
        // Defaults used if the article lookup throws before they are replaced: no price and a page
        // count of 8 in the labels.
        int addOnPictureCount = 8;
        try{
            ArticleProvider articleProvider = context.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();
            // The article's page step becomes the page count shown in both labels and selects the
            // add-on category.
            addOnPictureCount = articleProvider.getArticleById(bookEditor.getDocument().getArticleIdAsInt()).getPageStep();
            List<AddOn> addOns = articleProvider.getAddOnsByArticle(bookEditor.getDocument().getArticleIdAsInt(), AddonCategory.getAddonPagesForPageStep(addOnPictureCount));
            // A price is only looked up when at least one add-on exists, and it is always for a
            // quantity of 1 of the first add-on.
            if(addOns.size() > 0){
                // always take first available delivery type
                DeliveryType deliveryType = articleProvider.getDeliveryTypes().get(0);
                addOnPrice = articleProvider.getAddonPrice(bookEditor.getDocument().getArticleIdAsInt(), addOns.get(0).getId(), 1, deliveryType);
            }

        } catch (EntityNotFoundException e) {
            // After logging, construction continues with whatever was set before the throw. For
            // example, if the article lookup succeeds but the add-on lookup throws, the labels
            // show the page step without a price.
            LoggerFactory.getLogger(PEE_CewePhotobook.class).warn("failed to get additional Pages price for " + bookEditor.getDocument().getArticleIdAsInt());
        }

        mBtnAddRemTextSize = UIProperties.dipToPix(16f);
        // With a known price, both labels get a signed suffix, "(+price)" for adding and
        // "(-price)" for removing, and the buttons are made wider to fit it.
        if(addOnPrice != null){

            mBtnAddRemWidth = UIProperties.dipToPix(230f);
            String formattedAddOnPrice = Formatter.formatMoney(context.getContext(), addOnPrice);
            mBtnAddText = rsrc.getString(R.string.pb_button_add_pages_variable_count, addOnPictureCount) + " (+" + formattedAddOnPrice + ")";
            mBtnRemText = rsrc.getString(R.string.pb_button_remove_pages_variable_count, addOnPictureCount) + " (-" + formattedAddOnPrice + ")";

        }else{
            mBtnAddRemWidth = UIProperties.dipToPix(200f);
            mBtnAddText = rsrc.getString(R.string.pb_button_add_pages_variable_count, addOnPictureCount);
            mBtnRemText = rsrc.getString(R.string.pb_button_remove_pages_variable_count, addOnPictureCount);
        }

        mBtnAddRemTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mBtnAddRemTextPaint.setFilterBitmap(true);
        mBtnAddRemTextPaint.setColor(Color.BLACK);
        mBtnAddRemTextPaint.setTextSize(mBtnAddRemTextSize);
        mBtnAddTextWidth = mBtnAddRemTextPaint.measureText(mBtnAddText);
        mBtnRemTextWidth = mBtnAddRemTextPaint.measureText(mBtnRemText);
        mBtnAddRemTextPaddingTop = UIProperties.dipToPix(4f);
    }


    /**
     * When the buttons are visible, draws the remove button and then the add button below it,
     * centered on the right half of the cut and shrunk to fit. Their bounds are updated as it
     * goes, and the base tool drawing runs last.
     */
    @Override
    protected boolean drawViewToolCustom(Canvas canvas, boolean isMain){

        float percentage = (float) getProjectGroupId().getLogicalPageNumber() / mBookEditor.getLastDoublePage().getLogicalPageNumber();
        float factor = Math.max(Math.round((1f - percentage) * 5), 1);

        RuntimeContext.Screen display = RuntimeContext.getInstance().getScreens().get(0);

        // Off the last page no buttons are drawn, so their bounds keep the values from the last
        // time they were visible.
        if(!isPageButtonsVisible()) return super.drawViewToolCustom(canvas, isMain);

        RectF cut = getFullRectCut(); /* canvasrect! */
        // The buttons may take at most 40% of the cut width in view scale.
        float currWidth = cut.width()*0.4f*mViewMatrixS;

        // scale the buttons down if they are wider than the available space
        float f1 = 1f;
        // Only shrinking, never growing: with a scaled cut width of 500, currWidth is 200, and a
        // 230 px button gives f1 = 200/230 ≈ 0.87.
        if(mBtnAddRemWidth > currWidth){
            f1 = currWidth / mBtnAddRemWidth;
        }
        // The horizontal center sits at 75% of the scaled cut width, so the buttons are centered
        // on the right page. The remove button's bottom edge lands at 75% of the scaled cut
        // height.
        int currPosiX = (int)(cut.left + cut.width()*0.75f*mViewMatrixS - (mBtnAddRemWidth/2*f1));
        int currPosiY = (int)(cut.height()*0.75*mViewMatrixS - ((float)mBtnAddRemHeight)*f1);

        mBtnRemovePages.setBounds(currPosiX, currPosiY,
                (int)(currPosiX + mBtnAddRemWidth*f1), (int)(currPosiY+mBtnAddRemHeight*f1));
        mBtnRemovePages.draw(canvas);
        // The text-size terms cancel, so the baseline sits at half the button height plus the top
        // padding, scaled by f1. With a height of 40 and a padding of 4, that is 24·f1 below the
        // button top.
        int startBtnRemTextPosY = (int) (currPosiY + (float) (mBtnAddRemHeight / 2 - mBtnAddRemTextSize / 2 + mBtnAddRemTextSize / 2 + mBtnAddRemTextPaddingTop)*f1);
        // setFlags replaces every flag, including the anti-alias flag from the constructor, which
        // is why anti-aliasing is switched on again right after.
        mBtnAddRemTextPaint.setFlags(Paint.LINEAR_TEXT_FLAG);
        mBtnAddRemTextPaint.setAntiAlias(true);
        // The shared paint keeps its size between draws, so the size is recomputed from the
        // unscaled value each time.
        mBtnAddRemTextPaint.setTextSize(mBtnAddRemTextSize * f1);
        // Disabled labels are drawn in light grey and enabled ones in black.
        mBtnAddRemTextPaint.setColor(mBtnRemEnabled ? Color.BLACK : 0xffaaaaaa);
        int rx = (int) (currPosiX + (mBtnAddRemWidth / 2 - mBtnRemTextWidth / 2)*f1);
        canvas.drawText(mBtnRemText , rx , startBtnRemTextPosY, mBtnAddRemTextPaint);

        // The add button sits one button height plus the margin below the remove button, both
        // scaled by f1.
        int addPosiY = (int) ( currPosiY + (mBtnAddRemHeight + UIProperties.GetMargin())*f1);
        mBtnAddPages.setBounds(currPosiX, addPosiY,
                (int)(currPosiX + mBtnAddRemWidth*f1), (int)(addPosiY + mBtnAddRemHeight*f1));
        mBtnAddPages.draw(canvas);


        mBtnAddRemTextPaint.setColor(mBtnAddEnabled ? Color.BLACK : 0xffaaaaaa);
        int startBtnAddTextPosY = (int) (addPosiY + (float) (mBtnAddRemHeight / 2 - mBtnAddRemTextSize / 2 + mBtnAddRemTextSize / 2 + mBtnAddRemTextPaddingTop)*f1);
        int ax = (int) (currPosiX + (mBtnAddRemWidth / 2 - mBtnAddTextWidth / 2)*f1);
        canvas.drawText(mBtnAddText, ax, startBtnAddTextPosY, mBtnAddRemTextPaint);

        // Base tool drawing runs after the buttons, so anything it draws lies on top of them.
        return super.drawViewToolCustom(canvas,isMain);
    }

    /**
     * Returns the live bounds from the last draw. Before any draw, these are the zero-width bounds
     * set in the constructor.
     */
    @Override
    public Rect getViewHitRectBtnAddPages() {
        return mBtnAddPages.getBounds();
    }

    @Override
    public Rect getViewHitRectBtnRemPages() {
        return mBtnRemovePages.getBounds();
    }

    public void setLastPageGrpId(GroupId grpId){
        mGrpIdLastPage = grpId;
    }

    /**
     * The active mode shows its button as pressed while the other button reflects its enabled
     * flag. NONE shows both by their flags, and null leaves both untouched.
     */
    @Override
    public void setToolMode(PTE_CewePhotobook.ToolModePhotobook m){

        if(m == null) return;
        // nur bei LastPage sind add/rem pages aktiv
        switch(m){
            case ADD_PAGES:
                mBtnRemovePages.selectDrawable(mBtnRemEnabled ? BTN_ENABLED : BTN_DISABLED);
                mBtnAddPages.selectDrawable(BTN_PRESSED);
                break;
            case REM_PAGES:
                mBtnAddPages.selectDrawable(mBtnAddEnabled ? BTN_ENABLED : BTN_DISABLED);
                mBtnRemovePages.selectDrawable(BTN_PRESSED);
                break;
            case NONE:
                mBtnRemovePages.selectDrawable(mBtnRemEnabled ? BTN_ENABLED : BTN_DISABLED);
                mBtnAddPages.selectDrawable(mBtnAddEnabled ? BTN_ENABLED : BTN_DISABLED);
                break;
        }
    }

    @Override
    public boolean isPageButtonsVisible(){
        // Compared with ==, and true only when the current group id matches the one given to
        // setLastPageGrpId.
        return mPrjGroupId == mGrpIdLastPage;
    }

    @Override
    public boolean isButtonRemoveEnabled(){
        return mBtnRemEnabled;
    }

    @Override
    public boolean isButtonAddEnabled(){
        return mBtnAddEnabled;
    }

    /**
     * Resetting to NONE clears any pressed look and makes the drawable match the new flag at once.
     */
    public void setBtnRemEnabled(boolean flag) {
        mBtnRemEnabled = flag;
        setToolMode(PTE_CewePhotobook.ToolModePhotobook.NONE);
    }

    /**
     * Same as setBtnRemEnabled: the mode goes back to NONE so the add drawable reflects the new
     * flag.
     */
    public void setBtnAddEnabled(boolean flag) {
        mBtnAddEnabled = flag;
        setToolMode(PTE_CewePhotobook.ToolModePhotobook.NONE);

    }

    /**
     * Picks the side by comparing plane and cut centers. A plane centered exactly on the middle
     * counts as left.
     */
    @Override
    protected String getCurrentBackgroundId(RectF planeRect) {
        RectF fc = getFullRectCut();
        boolean right = planeRect.centerX() > fc.centerX();
        if(right) return mBookEditor.getRightBackgroundAreaId(getProjectGroupId());
        return mBookEditor.getLeftBackgroundAreaId(getProjectGroupId());
    }

    /**
     * Runs the change through GCD.submit and returns a future with the list produced by the book
     * editor. The cover gets a single background, and other groups get one per side, chosen the
     * same way as in getCurrentBackgroundId.
     */
    @Override
    protected ListenableFuture<List<String>> setBackground(final Object background, final RectF plane) {
        return GCD.submit("setBackground", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                Id id = ((AbsAdapterBackgrounds.IBackground) background).getUri();
                if(mPrjGroupId == GroupId.Cover)
                    return mBookEditor.setProductionBackgroundCover(id);

                RectF fc = getFullRectCut();
                boolean right = plane.centerX() > fc.centerX();
                if(right) return mBookEditor.setProductionBackgroundRight(mPrjGroupId, id);
                return mBookEditor.setProductionBackgroundLeft(mPrjGroupId, id);
            }
        });
    }

    @Override
    protected boolean isAreaInPlane(Area area, RectF planeRect) {
        return BookEditor.isAreaInMarkedPlane(area,planeRect);
    }

    /**
     * After the base defaults, lets the book editor apply its area property rules to the new area
     * with null extra arguments. Failures are reported rather than passed on to the caller.
     */
    @NotInMain
    @Override
    protected void setAreaPropertiesForNewArea(Area area) {
        super.setAreaPropertiesForNewArea(area);
        try {
            mBookEditor.setAreaProperties(area,null,null);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ApplicationException e) {
            Log.e(getClass(), "Failed to set area properties", e);
        }
    }

    /**
     * After a template is set, the book editor fills properties into the empty areas of the
     * current group. An interrupt restores the thread's interrupt flag instead of propagating.
     */
    @NotInMain
    @Override
    protected void setAreaPropertiesAfterSetTemplate(String[] areaIds) {
        super.setAreaPropertiesAfterSetTemplate(areaIds);
        try {
            mBookEditor.applyPropertiesToEmptyAreas(getProjectGroupId());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ApplicationException e) {
            Log.e(getClass(), "Failed to apply properties to empty areas", e);
        }
    }

    /**
     * Called once per target by the template branch of setContent with the area ids that setLayout
     * returned.
     */
    @Override
    protected void onSetTemplate(String[] areaIds) {
        super.onSetTemplate(areaIds);
    }


    /**
     * Text drops style the marked area or a new HTML area at the drop point. Templates and
     * backgrounds are applied to the targets picked by the pending mSetContentSection. Everything
     * else goes to the base engine. Template and background work runs asynchronously, and the
     * listener and history action are reported from the future's callbacks.
     */
    @Override
    public boolean setContent(final Object object, Vec2f localDropPosition, final IProjectEditEngine.OnSetContentListener done){
        List<ToApply> toApply = null;
        boolean isTemplate = false;
        // A template or background without a pending section is not handled here and falls through
        // to the base engine.
        if ((object instanceof Template || object instanceof AbsAdapterBackgrounds.IBackground ) && mSetContentSection != null) {
            if(object instanceof Template){
                isTemplate = true;
            }
            /** determine where to apply the content (current page, left, right, all pages) */
            switch (mSetContentSection){
                // Skips the cover and empty pages. For three spreads where one right page is
                // empty, this collects five targets.
                case APPLY_TO_ALL_PAGES: {
                    toApply = new LinkedList<ToApply>();
                    for (Group group : ((ProjectDocument) mProject.getModel().get()).getGroups()) {
                        if (group.getId().equals(GroupId.Cover)) continue;
                        if(!mBookEditor.isLeftPageEmpty(group.getId()))
                            toApply.add(new ToApply(group.getId(), PlaneType.LeftPageCut));
                        if(!mBookEditor.isRightPageEmpty(group.getId()))
                            toApply.add(new ToApply(group.getId(), PlaneType.RightPageCut));
                    }
                    break;
                }
                case APPLY_TO_LEFT_PAGE:
                    toApply = new LinkedList<ToApply>();
                    if(!mBookEditor.isLeftPageEmpty(getProjectGroupId()))
                        toApply.add(new ToApply(getProjectGroupId(), PlaneType.LeftPageCut));
                    break;
                case APPLY_TO_RIGHT_PAGE:
                    toApply = new LinkedList<ToApply>();
                    if(!mBookEditor.isRightPageEmpty(getProjectGroupId()))
                        toApply.add(new ToApply(getProjectGroupId(), PlaneType.RightPageCut));
                    break;
                // Both sides of the current spread, each only when not empty, so this can yield
                // zero, one or two targets.
                case APPLY_TO_CURRENT_PAGE:
                    toApply = new LinkedList<ToApply>();
                    if(!mBookEditor.isLeftPageEmpty(getProjectGroupId()))
                        toApply.add(new ToApply(getProjectGroupId(), PlaneType.LeftPageCut));
                    if(!mBookEditor.isRightPageEmpty(getProjectGroupId()))
                        toApply.add(new ToApply(getProjectGroupId(), PlaneType.RightPageCut));
                    break;
                // Any section value not listed here aborts the drop with an exception.
                default:
                    throw new NotYetImplementedException("Unknown dropsection!");
            }
        } else if (object instanceof Text) {
            // apply the text style to the marked area or to a new text area at the drop position
            Area marked = mObjMarked;
            // This returns before mSetContentSection is cleared, so a pending section stays set
            // across text drops.
            return setDesignStyleTextProperties(marked == null ? createAreaHtml(localDropPosition).getArea() : marked, (Text) object, done);
        }

        // Cleared so a section applies to a single drop only.
        mSetContentSection = null;

        // Stays null when no section was pending or the object is neither template nor background.
        if(toApply == null) return super.setContent(object, localDropPosition, done);


        ListenableFuture<Boolean> f = null;
        boolean isObjHandled = true;

        // The template listener hears onTemplate before any layout work and onTemplateSet from
        // either callback, so each drop gets both calls.
        if(isTemplate){
            final Template template = (Template) object;
            if (mListenerOnTemplate != null)
                mListenerOnTemplate.onTemplate(template);

            // Each target gets the template laid out in its plane's inset rectangle, and the
            // resulting area ids go through onSetTemplate.
            f = applyToEach(apply -> {

                    onSetTemplate(setLayout(
                            template,
                            ((ProjectDocument)mProject.getModel().get()).getPlane(apply.group, apply.plane).getInset().asRectF()
                    ));


                    return true;
            },toApply);

        }else if(object instanceof AbsAdapterBackgrounds.IBackground){
            final AbsAdapterBackgrounds.IBackground selectedBckgrd = (AbsAdapterBackgrounds.IBackground) object;
            // Cover targets get the cover background, and other targets get the background for
            // their side.
            f = applyToEach(apply -> {
                    if (apply.group == GroupId.Cover)
                        mBookEditor.setProductionBackgroundCover(selectedBckgrd.getUri());
                    else if(apply.plane == PlaneType.LeftPageCut)
                        mBookEditor.setProductionBackgroundLeft(apply.group, selectedBckgrd.getUri());
                    else if(apply.plane == PlaneType.RightPageCut)
                        mBookEditor.setProductionBackgroundRight(apply.group ,selectedBckgrd.getUri());
                    return true;
            },toApply);

        }else{
            isObjHandled = false;
        }


        if(f != null){
            final List<ToApply> finalToApply = toApply;
            // The future is registered as not cancelable, with no progress delay, before the
            // callbacks are attached.
            mController.getFutureManager().prepare(f).setCancelable(false).setProgressDelay(0).attach().addCallback(new FutureCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean aBoolean) {
                            if (object instanceof Template && mListenerOnTemplate != null)
                                mListenerOnTemplate.onTemplateSet((Template) object);

                            // Dirty objects are dispatched through the controller's post rather
                            // than directly from the callback.
                            mController.post(new Runnable(){
                                @Override
                                public void run(){
                                    dispatchOnDirtyObjectsAll();
                                }
                            });


                            // More than two targets means the drop covered more than one spread
                            // and is recorded as MULTIPLE_BACKGROUNDS_CHANGED, even for templates.
                            // For example, left and right of the current spread are two targets
                            // and give SET_CONTENT, while three targets from all pages give the
                            // multiple action.
                            if (finalToApply.size() > 2) {
                                if (done != null)
                                    done.onSetContent(Optional.<Id>none(), HistoryAction.MULTIPLE_BACKGROUNDS_CHANGED);
                            }else{
                                if (done != null)
                                    done.onSetContent(Optional.<Id>none(), HistoryAction.SET_CONTENT);
                            }
                            // One call per target, so a group with both sides changed is
                            // invalidated twice.
                            for (ToApply t : finalToApply) {
                                onPreviewInvalidated(t.group);
                            }

                        }

                        @Override
                        public void onFailure(Throwable t) {
                            if (object instanceof Template && mListenerOnTemplate != null)
                                mListenerOnTemplate.onTemplateSet((Template) object);

                            mController.post(new Runnable(){
                                @Override
                                public void run(){
                                    dispatchOnDirtyObjectsAll();
                                }
                            });
                            if (done != null)
                                done.onSetContent(Optional.<Id>none(), HistoryAction.SET_CONTENT);
                        }
                    }

                    );
        }

        // True reports that the drop was taken on, even though the work may still be running in
        // the future.
        return isObjHandled;
    }

    /**
     * Overload for a known target area: Text objects get the design style rule, and everything
     * else goes to the base engine.
     */
    @Override
    protected boolean setContent(Area area, Object object, IProjectEditEngine.OnSetContentListener done){
        if(object instanceof Text){
            return setDesignStyleTextProperties(area, (Text)object, done);
        }else{
            return super.setContent(area, object, done);
        }
    }

    /**
     * Applies the text rule to the area's HTML abstraction and refreshes dirty objects
     * synchronously. It then reports the area id with SET_CONTENT and always returns true.
     */
    protected boolean setDesignStyleTextProperties(Area area, Text object, IProjectEditEngine.OnSetContentListener done){
        AreaHtml html = area.getAbstraction(AreaHtml.class);
        AreaProperties.applyTextRule(html, object);
        dispatchOnDirtyObjectsAll();

        if(done != null){
            done.onSetContent(Optional.some(area.getId()), HistoryAction.SET_CONTENT);
        }
        return true;
    }

    /**
     * This engine supplies no template font configuration, so callers receive null.
     */
    @Override
    public TextStyle getTemplateFontConfig() {
        return null;
    }
}
