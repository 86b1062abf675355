/*
 * Runs the editor screen for creative prints, where each page (group) of the project carries its
 * own print-size article and print quantity. The model editor created from the project data holds
 * that per-page state. Two action-bar spinners, one for size and one for quantity, write changes
 * into the model editor and record undo snapshots. Page changes, invalidation and undo/redo read
 * the state back into both spinners. A listener on the engine controller drives size mode: it
 * updates the info bar with size and aspect ratio, switches the action bar into an action mode,
 * and records a resize snapshot when size mode ends. Saving, product configuration, paging and
 * checkout are added on top of the generic editor base class.
 */
package de.brilaro.cewe.cewefotowelt.ui.task.editor;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.brilaro.android.core.api.API;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dnd.DnDContext;
import de.brilaro.android.core.ui.dnd.DnDViewLayer;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.ui.Formatter;
import de.brilaro.cewe.applib.core.ui.help.DynamicHelpBuilder;
import de.brilaro.cewe.applib.core.ui.help.IDynamicHelp;
import de.brilaro.cewe.applib.core.ui.model.UtilProductInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.configuration.ViewConfiguration;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.dndbars.AbsBarController;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarInfo;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;
import de.brilaro.cewe.applib.core.ui.task.shoppingcart.UIS_Shoppingcart;
import de.brilaro.cewe.applib.core.utils.UtilProject;
import de.brilaro.cewe.cart.UtilCheck;
import de.brilaro.cewe.cewefotowelt.ActivityCeweFotowelt;
import de.brilaro.cewe.cewefotowelt.R;
import de.brilaro.cewe.cewefotowelt.ui.UIController;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.cwprjenginectrl.PrjEngineCtrlPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.dndbars.print_creative.BarControllerPrintCreative;
import de.brilaro.cewe.cewefotowelt.ui.task.editor.enginetasks.edit.PEE_CewePrintCreative;
import de.brilaro.cewe.printcreative.CWProjectPrintCreative;
import de.brilaro.cewe.printcreative.PrintCreativeEditor;
import de.brilaro.cewe.printcreative.ProjectDocumentCreativePrint;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.resources.ArticleCategory;
import de.brilaro.cewe.resources.module.CWMResources;
import de.brilaro.cewe.wdyppm.v1.GroupId;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.xtci.EntityNotFoundException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.i18n.Money;
import de.brilaro.core.math.Fraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.LoggerFactory;

/**
 * Editor for creative-print projects; it ties the base editor to the creative-print engine
 * controller and document type.
 */
@SuppressWarnings("unchecked")
public class UIS_EditorPrintCreative
        extends
        UIS_Editor<UIController, ActivityCeweFotowelt, ProjectDocumentCreativePrint, PrjEngineCtrlPrintCreative> {

    /**
     * Model editor over the project data; all per-page article and quantity reads and writes go
     * through it, and the engine controller is built with the same instance.
     */
    private PrintCreativeEditor mModelEditor;
    /**
     * Both spinners stay null until the options menu is first created, so each callback that
     * touches them checks for null first.
     */
    private Spinner mHeightSpinner;
    private Spinner mQuantitySpinner;
    /**
     * Article ids kept parallel to the height spinner's items: position p in the spinner stands
     * for mArticleIds.get(p).
     */
    private List<Integer> mArticleIds;

    private BarControllerPrintCreative mBarController;

    /**
     * Info bar entries for size and aspect ratio, filled in by the size-mode listener each time
     * the size is set or size mode starts.
     */
    private ViewBarInfo.ViewsInfo mViSize;
    private ViewBarInfo.ViewsInfo mViAspectRatio;

    @Override
    protected int getActionBarMenu() {
        // Only the debug dynamic-help build gets the menu with the help action; it matches the
        // help action registered in the constructor under the same flag.
        if (DEBUG_DYNAMIC_HELP) {
            return R.menu.editor_creative_photos;
        } else {
            return R.menu.editor_creative_photos_wo_help;
        }
    }

    @Override
    protected ArticleCategory getPriceListSelectedCategory() {
        return ArticleCategory.PrintCreative;
    }

    public UIS_EditorPrintCreative(UIController controller, String userCtx, CWProject projectData,
            boolean retry, View... viewUnderlying) throws SwitchingException {
        // The base constructor runs first, so mDnDBarController and the project are ready for the
        // info-bar entries and the print-quality conversion below.
        super(controller, userCtx, projectData, retry, viewUnderlying);

        // Goes through the lazy getter, which keeps a model editor that already exists instead of
        // building a second one.
        mModelEditor = getEditor(controller);

        // The info-bar entries start with no text; updateInfoText in the size listener fills them
        // later.
        mViSize = mDnDBarController.getInfoBar()
                .addInfo(R.string.pb_infobar_size_label, R.drawable.icons_infobar_size, null);
        mViAspectRatio = mDnDBarController.getInfoBar()
                .addInfo(R.string.pb_infobar_page_aspect, R.drawable.icons_infobar_dpi, null);

        if (DEBUG_DYNAMIC_HELP) {
            getActionbarConfigurator().addAction(R.id.action_show_help, v -> showDynamicHelp());
        }

        // Convert the project's print quality settings
        CWMResources res =
                getCEWE().getModule(CWMResources.class);
        // Applies the article provider's print-quality settings to the loaded project before any
        // editing takes place.
        PrintCreativeEditor.convertPrintQuality(res.getFactory().getArticleProvider(),
                (CWProjectPrintCreative) getProject());
    }

    /**
     * Going back to the editor: the controller finds this constructor by its parameter types.
     */
    public UIS_EditorPrintCreative(UIController controller, Bundle savedInstanceState) throws SwitchingException {
        // Rebuilds the editor from the project stored in the saved state, with retry off and no
        // underlying views.
        this(controller, "going back", getSavedProject(controller, savedInstanceState), false);
    }

    private void showDynamicHelp() {
        // The current help overlay is removed first so that repeated taps do not stack overlays;
        // the new one is then built visible.
        removeDynamicHelp();
        createDynamicHelp(true);
    }

    private PrintCreativeEditor getEditor(UIController controller) {
        // Lazy creation: the first call builds the model editor from the resources factory and the
        // project data, and later calls return that same instance.
        if (mModelEditor == null) {
            CWMResources res =
                    controller.getCEWE().getModule(CWMResources.class);
            mModelEditor = PrintCreativeEditor.edit(res.getFactory(), getProjectData());
        }
        return mModelEditor;
    }

    @Override
    protected void onAppear() {
        super.onAppear();
        // The help overlay is rebuilt each time the screen appears, shown or hidden according to
        // mShowHelpInfo.
        createDynamicHelp(mShowHelpInfo);
    }

    @Override
    protected void createDynamicHelp(final boolean showHelpInfo) {
        if (DEBUG_DYNAMIC_HELP) {
            // Delayed by 50 ms, presumably so the engine's edit buttons have bounds to read; the
            // selection is cleared first so the help describes the page itself and not a selected
            // item.
            mController.postDelayed(new Runnable() {

                @Override
                public void run() {
                    getPrjEngineCtrl().clearSelection();
                    IDynamicHelp help = new DynamicHelpBuilder(mContext)
                            .addPageAsRect(
                                    R.string.editor_help_add_button,
                                    ((PEE_CewePrintCreative) getPrjEngineCtrl()
                                            .getEngineEdit())
                                            .getAddButtonBound())
                            .addPageAsRect(
                                    R.string.editor_help_copy_button_print_creative,
                                    ((PEE_CewePrintCreative) getPrjEngineCtrl()
                                            .getEngineEdit())
                                            .getCopyButtonBounds())
                            .addPageAsRect(
                                    R.string.editor_help_remove_button,
                                    ((PEE_CewePrintCreative) getPrjEngineCtrl()
                                            .getEngineEdit())
                                            .getRemoveButtonBounds())
                            .addPageAsRect(
                                    R.string.editor_help_change_size_button,
                                    ((PEE_CewePrintCreative) getPrjEngineCtrl()
                                            .getEngineEdit())
                                            .getResizeButtonBounds()).build();
                    // A hidden overlay is still added, so showDynamicHelp can later replace it
                    // with a visible one.
                    if (!showHelpInfo) {
                        help.getView().setVisibility(View.GONE);
                    }
                    addDynamicHelp(help);
                }
            }, 50);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Returning false hides the menu while there is no engine controller or while size mode is
        // active, so neither spinner can change the page during a resize.
        if (getPrjEngineCtrl() == null || getPrjEngineCtrl().isSizeModeEnabled()) {
            return false;
        }

        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_format);
        // The size spinner is the action view of the format menu item; on API levels below 21 it
        // gets a white textfield background.
        mHeightSpinner = (Spinner) item.getActionView();

        if (API.getSdkVersion() < 21) {
            mHeightSpinner
                    .setBackgroundResource(R.drawable.abc_spinner_textfield_background_material_white);
        }

        // The adapter is built only once; later menu creations reuse the spinner's existing items
        // and listener.
        if (mHeightSpinner.getAdapter() == null) {
            List<String> data = new ArrayList<String>();
            Map<Integer, ArticleCategory> articleIds = getEditor(mController).getHeightCategories();
            mArticleIds = new ArrayList<Integer>();

            // Articles whose base price lookup throws EntityNotFoundException are logged and
            // skipped. Because the id is only appended after its label, data and mArticleIds keep
            // the same length and order.
            for (Integer articleId : articleIds.keySet()) {
                try {
                    CWMResources res =
                            mController.getCEWE()
                                    .getModule(CWMResources.class);

                    Money basePrice =
                            res.getFactory().getArticleProvider()
                                    .getArticleBasePrice(articleId);
                    // The label is the readable print size of the article's category followed by
                    // its formatted base price in parentheses.
                    data.add(UtilProductInfo.getReadablePrintSize(mController
                            .getContext(), articleIds.get(articleId), mController
                            .getCEWE().getModule(CWMResources.class).getFactory()
                            .getArticleProvider())
                            + " ("
                            + Formatter.formatMoney(mController.getContext(),
                                    basePrice)
                            + ")");
                    mArticleIds.add(articleId);
                } catch (EntityNotFoundException e) {
                    LoggerFactory.getLogger(UIS_EditorPrintCreative.class).warn(
                            "failed to retrieve print heights", e);
                }
            }

            // Both spinner views use white text. Dropdown rows also get the minimum touch height,
            // vertical centering and the spinner background.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_spinner_item, data) {
                @Override
                public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
                    TextView v = getTextView(position, convertView);
                    v.setTextColor(Color.WHITE);
                    return v;
                }

                @Override
                public View getDropDownView(final int position, final View convertView,
                        final ViewGroup parent) {
                    TextView v = getTextView(position, convertView);
                    v.setMinimumHeight(UIProperties.GetMinSize());
                    v.setGravity(Gravity.CENTER_VERTICAL);
                    v.setBackgroundResource(R.drawable.spinner_background);
                    v.setTextColor(Color.WHITE);
                    return v;
                }

                // A recycled convertView is reused as is; only a new TextView gets horizontal
                // padding. Either way the text is reset for the position.
                private TextView getTextView(final int position, final View convertView) {
                    TextView v;
                    if (convertView == null) {
                        v = new TextView(mContext);
                        v.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
                    } else {
                        v = (TextView) convertView;
                    }
                    v.setText(getItem(position));
                    return v;
                }
            };
            mHeightSpinner.setAdapter(adapter);
            mHeightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    PrjEngineCtrlPrintCreative engine = getPrjEngineCtrl();
                    // Nothing is done unless the chosen article differs from the current page's
                    // article, so setting the selection to the current value from onInvalidate or
                    // onGrpIdChanged does not change the model.
                    if (mModelEditor != null && engine != null
                            && mArticleIds.get(position) != mModelEditor.getArticleId(engine
                                    .getCurrentPrjGrpId())) {
                        // Animations stay off while the page is resized and its drawing areas,
                        // view matrix and help lines are recomputed. They are turned back on only
                        // after the DnD bars have been closed.
                        getPrjEngineCtrl().disableAnimations();
                        // The snapshot is taken after setArticleId, so it records the page's
                        // new article.
                        mModelEditor.setArticleId(getPrjEngineCtrl().getCurrentPrjGrpId(),
                                mArticleIds.get(position));
                        engine.dispatchUndoSnapshot(HistoryAction.RESIZE_PAGE);
                        getPrjEngineCtrl().updateDrawingAreas();
                        engine.invalidate();
                        engine.resetViewMatrix(false);
                        engine.updateHelpLines();
                        mDnDBarController.close();
                        getPrjEngineCtrl().enableAnimations();
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
            // The initial selection is the index of the current page's article in mArticleIds.
            int articleId =
                    mModelEditor.getArticleId(getPrjEngineCtrl().getCurrentPrjGrpId());
            mHeightSpinner.setSelection(mArticleIds.indexOf(Integer.valueOf(articleId)));
        }

        item = menu.findItem(R.id.action_quantity);
        mQuantitySpinner = (Spinner) item.getActionView();

        if (API.getSdkVersion() < 21) {
            mQuantitySpinner
                    .setBackgroundResource(R.drawable.abc_spinner_textfield_background_material_white);
        }

        if (mQuantitySpinner.getAdapter() == null) {
            List<String> data = new ArrayList<String>();
            // Quantities run from 1 to 99, so position = quantity - 1; for example, quantity 3
            // sits at position 2. The spaces around each number widen the spinner item.
            for (int i = 1; i < 100; i++) {
                data.add("    " + i + "    ");
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_spinner_item, data) {
                @Override
                public View getView(final int position, final View convertView,
                        final ViewGroup parent) {
                    TextView v = getTextView(position, convertView);
                    v.setTextColor(Color.WHITE);
                    return v;
                }

                @Override
                public View getDropDownView(final int position, final View convertView,
                        final ViewGroup parent) {
                    TextView v = getTextView(position, convertView);
                    v.setMinimumHeight(UIProperties.GetMinSize());
                    v.setGravity(Gravity.CENTER_VERTICAL);
                    v.setBackgroundResource(R.drawable.spinner_background);
                    v.setTextColor(Color.WHITE);
                    return v;
                }

                private TextView getTextView(final int position, final View convertView) {
                    TextView v;
                    if (convertView == null) {
                        v = new TextView(mContext);
                        v.setPadding(UIProperties.GetPadding(), 0, UIProperties.GetPadding(), 0);
                    } else {
                        v = (TextView) convertView;
                    }
                    v.setText(getItem(position));
                    return v;
                }
            };
            mQuantitySpinner.setAdapter(adapter);
            // A page quantity q selects position q - 1, matching the list built above.
            mQuantitySpinner.setSelection(mModelEditor.getPrintQuantity(getPrjEngineCtrl()
                    .getCurrentPrjGrpId()) - 1);
            mQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    // Converts the position back to a quantity: position 0 means 1 print and
                    // position 98 means 99.
                    final int quantity = position + 1;
                    // As with the size spinner, a selection equal to the stored quantity changes
                    // nothing and records no snapshot.
                    if (getPrjEngineCtrl() != null
                            && mModelEditor.getPrintQuantity(getPrjEngineCtrl()
                                    .getCurrentPrjGrpId()) != quantity) {
                        // Here the quantity is changed first and the snapshot is taken afterwards,
                        // which matches the resize order above.
                        mModelEditor.changePrintQuantity(getPrjEngineCtrl()
                                .getCurrentPrjGrpId(), quantity);
                        getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.QUANTITY_CHANGED);
                    }
                }

                @Override
                public void onNothingSelected(final AdapterView<?> parent) {
                }
            });
        }

        return true;
    }

    @Override
    protected float getPaddingLeft(final GroupId grpId) {
        // The base padding for every side; top reuses it directly.
        return UIProperties.dipToPix(46f, 30f, 22f);
    }

    @Override
    protected float getPaddingTop(final GroupId grpId) {
        return getPaddingLeft(grpId);
    }

    @Override
    protected float getPaddingRight(final GroupId grpId) {
        // When width and height are swapped by the orientation, the buttons' extra 65% button-size
        // margin moves from the right side to the bottom.
        UtilWDYPPM.Orientation orientation = getPrjEngineCtrl().getProjectOrientation();
        if (UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation)) {
            return getPaddingLeft(grpId);
        } else {
            return getPaddingLeft(grpId) + PEE_CewePrintCreative.getSizeOfButtons() * 0.65f;
        }
    }

    @Override
    protected float getPaddingBottom(final GroupId grpId) {
        // While the navigation view is visible, its solid height alone sets the bottom padding and
        // the orientation is not checked.
        if (mViewNavigation.getView().getVisibility() == View.VISIBLE) {
            return mViewNavigation.getSolidHeight();
        }

        UtilWDYPPM.Orientation orientation = getPrjEngineCtrl().getProjectOrientation();
        if (UtilWDYPPM.Orientation.isWidthHeightSwapped(orientation)) {
            return getPaddingLeft(grpId) + PEE_CewePrintCreative.getSizeOfButtons() * 0.65f;
        } else {
            return getPaddingLeft(grpId);
        }
    }

    @Override
    protected void onInvalidate(final GroupId grpId) {
        super.onInvalidate(grpId);
        // After the base class redraws a group, both spinners are set back to that group's article
        // and quantity.
        if (mHeightSpinner != null) {
            int articleId = mModelEditor.getArticleId(grpId);
            mHeightSpinner.setSelection(mArticleIds.indexOf(Integer.valueOf(articleId)));
        }
        if (mQuantitySpinner != null) {
            mQuantitySpinner.setSelection(mModelEditor.getPrintQuantity(grpId) - 1);
        }
    }

    @Override
    protected void addSpecificsToConfigView(final ViewConfiguration configView) {
        // Adds one row per article category in the project. A category with a non-zero quantity
        // shows the quantity and the total price.
        Map<ArticleCategory, Integer> articles = mModelEditor.getArticleQuantites();

        for (ArticleCategory article : articles.keySet()) {
            TextView name = new TextView(mContext);
            name.setText(UtilProductInfo.getReadablePrintSize(mContext, article,
                    mController.getCEWE().getModule(CWMResources.class)
                            .getFactory().getArticleProvider()));
            TextView cell = new TextView(mContext);

            int quantity = articles.get(article).intValue();

            if (quantity != 0) {
                try {
                    // The price comes from the first article listed for the category, multiplied
                    // by the quantity; for example, a base price of 0.10 and 3 prints show "3
                    // (0.30)" in the locale's money format.
                    List<Integer> articles1 = mController.getCEWE()
                            .getModule(CWMResources.class).getFactory().getArticleProvider()
                            .getArticles(article);
                    Money basePrice =
                            mController.getCEWE().getModule(CWMResources.class)
                                    .getFactory().getArticleProvider()
                                    .getArticleBasePrice(articles1.get(0).intValue());

                    Money price = basePrice.mul(quantity);
                    cell.setText(quantity + " ("
                            + Formatter.formatMoney(mController.getContext(),
                                    price) + ")");
                } catch (Exception e) {
                    LoggerFactory.getLogger(UIS_EditorPrintCreative.class).warn(
                            "failed to get price for " + article, e);
                    cell.setText("");
                }
            } else {
                cell.setText("");
            }
            configView.addRow(name, cell);
        }
    }

    @Override
    protected void onClickActionbarConfigProduct() {

        // save current project, then show the config dialog on the main thread
        Forked.fork(() -> {
            try {
                save(false, CWProject.SafeKind.Auto);
            } catch (InterruptedException | ExecutionException e1) {
                // the dialog is shown even if saving failed
            } finally {
                Runnable r = () -> {
                    // The cached config dialog is cleared before the base handler runs, so the
                    // base handler does not reuse an earlier dialog.
                    mDialogConfig = null;
                    super.onClickActionbarConfigProduct();
                };
                main.run(r);
            }
        });
    }

    @Override
    protected boolean showActionbarConfigProduct() {
        return true;
    }

    @Override
    protected IProjectNavigation getPrjNavigation() {
        // Paging view of the project: group count and states come from the project data, and
        // current and ordered ids come from the engine controller, which are null while no engine
        // controller exists.
        return new IProjectNavigation() {

            @Override
            public int getGroupCount() {
                return getProjectData().getGroups().size();
            }

            @Override
            public GroupId getCurrentGrpId() {
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getCurrentPrjGrpId();
            }

            @Override
            public GroupId getGroupIdCover() {
                // The first page, Page0, counts as the cover.
                return GroupId.Page0;
            }

            @Override
            public List<GroupId> getGroupIdsOrdered() {
                if (getPrjEngineCtrl() == null) {
                    return null;
                }
                return getPrjEngineCtrl().getGroupIdsOrdered();
            }

            @Override
            public GroupState getGroupState(final GroupId proposedGrpId) {
                // Fill state comes from the empty-area check on the proposed group; a group that
                // is neither empty nor full counts as partially filled.
                UtilCheck.ResultCheckEmptyAreas result =
                        UtilCheck.checkEmptyAreas(getProjectData().getGroup(proposedGrpId));
                if (result.isGroupEmpty()) {
                    return GroupState.EMPTY;
                } else if (result.isGroupFull()) {
                    return GroupState.FULL;
                }
                return GroupState.PARTIALLY_FILLED;
            }

            @Override
            public String getFormattedPageNumber(final int i) {
                // Page numbers are 1-based: index 0 is shown as "1".
                return (i + 1) + "";
            }

            @Override
            public boolean isGroupMovable(final GroupId grpId) {
                return true;
            }

            @Override
            public boolean isGroupRemovable(final GroupId grpId) {
                return true;
            }
        };
    }

    @Override
    protected AbsBarController createBarController(final String uiContext,
            UIS_Editor uiEditor,
            DnDViewLayer viewLayer, ViewBarTools viewBarTools, DnDContext dnDContext) {
        // The bar controller is kept in a field so that the size listener and createPrjEngineCtrl
        // can push aspect-ratio updates to it.
        mBarController = new BarControllerPrintCreative(this, viewLayer, viewBarTools, dnDContext,
                getProjectData()
                        .getEditorSettings());
        return mBarController;
    }

    @Override
    protected void onAllOutEnabled() {
        super.onAllOutEnabled();
    }

    @Override
    protected void onAllOutDisabled() {
        super.onAllOutDisabled();
        // When all-out mode ends, size mode is also switched off.
        getPrjEngineCtrl().disableSizeMode();
    }

    @Override
    protected PrjEngineCtrlPrintCreative createPrjEngineCtrl(final UIController uiController) {
        // The engine controller shares this screen's model editor, so its page edits and the
        // spinners see the same state.
        final PrjEngineCtrlPrintCreative res =
                new PrjEngineCtrlPrintCreative(mController, getImageController(), getProject(),
                        mModelEditor);
        {
            PrjEngineCtrlPrintCreative.ListenerPrjEngineCtrlPrintCreative l =
                    new PrjEngineCtrlPrintCreative.ListenerPrjEngineCtrlPrintCreative() {
                        // Set to true by any onSizeSet since size mode started, and used to decide
                        // whether leaving size mode records an undo snapshot.
                        private boolean mSizeChanged;

                        @Override
                        public void onSizeStart(final float width, final float height) {
                            getPrjEngineCtrl().disableAnimations();
                        }

                        @Override
                        public void onSizeSet(final float width, final float height) {
                            // Each new size refreshes the info bar text and gives the bar
                            // controller the new width/height ratio.
                            updateInfoText(width, height);
                            mSizeChanged = true;

                            if (mBarController != null) {
                                mBarController.updateAspectRatio(width / height);
                            }
                        }

                        @Override
                        public void onSizeEnd(final float width, final float height) {
                            getPrjEngineCtrl().enableAnimations();
                        }

                        private void updateInfoText(final float width, final float height) {

                            // Width and height are divided by 100 and shown with one decimal, so
                            // 1500 by 1000 gives 15.0 and 10.0.
                            mViSize.setText(mContext.getString(R.string.pb_infobar_size_cm,
                                    String.format("%.1f", width / 100f),
                                    String.format("%.1f", height / 100f)));

                            // The ratio appears both as an approximated fraction and with two
                            // decimals; for 1500 by 1000 the ratio is 1.5, shown as "3:2 (1.50)"
                            // when the approximation gives 3/2.
                            float aspectR = width / height;
                            Fraction frac = Fraction.approximateFraction(aspectR);
                            mViAspectRatio
                                    .setText(String.format("%d:%d (%.2f)",
                                            Integer.valueOf(frac.getNumerator()),
                                            Integer.valueOf(frac.getDenominator()),
                                            Float.valueOf(aspectR)));
                            mDnDBarController.showToolInfos(mViSize, mViAspectRatio);
                        }

                        @Override
                        public void onSizeModeEnabled(final float width, final float height) {
                            updateInfoText(width, height);
                            // Entering size mode resets the change flag so that only resizes made
                            // in this session produce a snapshot.
                            mSizeChanged = false;

                            // In all-out mode the action bar is left alone, both here and when
                            // size mode ends.
                            if (mDoAllOutEnabled) {
                                return;
                            }

                            // Size mode runs inside an action mode with an empty menu. Closing
                            // that action mode turns size mode off through res, which is the
                            // controller being built here.
                            getActionbarConfigurator()
                                    .setActionMode(
                                            Integer.valueOf(R.menu.main_activity_actions_none));

                            getActionbarConfigurator()
                                    .setListenerOnDestroyActionMode(
                                            new StandardActionbarConfigurator.ListenerOnDestroyActionMode() {
                                                @Override
                                                public void onDestroyActionMode(
                                                        final ActionMode activeMode) {
                                                    res.disableSizeMode();
                                                    getActionbarConfigurator().applyConfiguration(
                                                            getActivity());
                                                }
                                            });

                            getActionbarConfigurator().applyConfiguration(getActivity());
                        }

                        @Override
                        public void onSizeModeDisabled(final float width, final float height) {
                            // One RESIZE_PAGE snapshot per size-mode session, and only if the size
                            // was set at least once. It is recorded before the all-out check, so
                            // the resize is captured in both modes.
                            if (mSizeChanged) {
                                getPrjEngineCtrl().dispatchUndoSnapshot(
                                        HistoryAction.RESIZE_PAGE);
                            }

                            if (mDoAllOutEnabled) {
                                return;
                            }

                            mDnDBarController.hideToolInfos();

                            // The destroy listener is removed before the action mode is finished,
                            // so finishing it here does not call disableSizeMode again. The
                            // configuration is reapplied only if an action mode was actually
                            // finished.
                            getActionbarConfigurator().setListenerOnDestroyActionMode(null);
                            if (getActionbarConfigurator().finishActionMode()) {
                                getActionbarConfigurator().applyConfiguration(getActivity());
                            }
                        }

                        @Override
                        public void onPageAdded(final GroupId grpId) {
                            mViewNavigation.onGroupAdded(grpId);
                        }

                        @Override
                        public void onPageRemoved(final GroupId grpId) {
                            // A removed page also refreshes the file picker selection before the
                            // navigation view drops the group.
                            mDnDBarController.updateFilePickerSelection(false);
                            mViewNavigation.onGroupRemoved(grpId);
                        }
                    };
            res.setListenerOnSizeChanged(l);

        }

        // The bar controller may not exist yet. When it does, it gets the current page's
        // right/bottom ratio so it matches the page from the start.
        if (mBarController != null) {
            float aspectR =
                    mModelEditor.getRight(res.getCurrentPrjGrpId())
                            / mModelEditor.getBottom(res.getCurrentPrjGrpId());
            mBarController.updateAspectRatio(aspectR);
        }
        return res;
    }

    @Override
    protected void onUndoneRedone(final HistoryAction historyAction) {
        super.onUndoneRedone(historyAction);
        // The model editor rereads the project data, which undo/redo has just restored, before the
        // spinners are synced from it.
        mModelEditor.invalidate(getProjectData());

        if (mHeightSpinner != null) {
            // Undoing or redoing ADD_PAGES can leave the current group on a page other than Page0;
            // in that case the size is read from the page before it.
            final boolean steppedBack = historyAction == HistoryAction.ADD_PAGES
                    && getPrjEngineCtrl().getCurrentPrjGrpId()
                            != GroupId.Page0;
            if (steppedBack) {
                // read the article id from the previous page
                getPrjEngineCtrl().gotoPrevPrjGrpId();
            }
            int articleId = mModelEditor.getArticleId(getPrjEngineCtrl().getCurrentPrjGrpId());
            // This mirrors the condition above so the view returns to the page it started on. The
            // result of the first check is reused, since the step back changes the current group.
            if (steppedBack) {
                getPrjEngineCtrl().gotoNextPrjGrpId();
            }

            mHeightSpinner.setSelection(mArticleIds.indexOf(Integer.valueOf(articleId)));
        }

        if (mQuantitySpinner != null) {
            // The quantity is read from the current group after any step back has been undone.
            mQuantitySpinner.setSelection(mModelEditor.getPrintQuantity(getPrjEngineCtrl()
                    .getCurrentPrjGrpId()) - 1);
        }
    }

    @Override
    protected int getArticleIdForConfigView() {
        return 0;
    }

    @Override
    protected void onGrpIdChanged(final GroupId grpId) {
        super.onGrpIdChanged(grpId);

        // The new group's article and quantity drive both spinners; setting them to the stored
        // values does not trigger changes because of the equality checks in the listeners.
        int articleId = mModelEditor.getArticleId(grpId);

        if (mHeightSpinner != null) {
            mHeightSpinner.setSelection(mArticleIds.indexOf(Integer.valueOf(articleId)));
        }
        if (mQuantitySpinner != null) {
            mQuantitySpinner.setSelection(mModelEditor.getPrintQuantity(grpId) - 1);
        }
    }

    @Override
    protected void onCheckSuccess(CWProject<ProjectDocumentCreativePrint> project) {
        // Once the project passes the check, it is added to the cart and the screen moves forward
        // to the shopping cart.
        UtilProject.addProjectToCart(getContext(), project);
        setGoingForward(
                () -> new UIS_Shoppingcart<>(getController()));
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (getPrjEngineCtrl() != null) {
            // Portrait space (height greater than width, such as 1080 by 1920) rotates the project
            // by +90 degrees; otherwise the default orientation is used. This happens before the
            // base measure pass.
            getPrjEngineCtrl().setProjectOrientation(
                    height > width ? UtilWDYPPM.Orientation.ROT_PLUS_90
                            : UtilWDYPPM.Orientation.DEFAULT);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
