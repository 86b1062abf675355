/*
 * Shows a design chooser for the assistant's article and lets a tap on a preview pick the book's
 * design style. When a style can be found for the tapped preview, it is stored in the shared
 * assistant settings and the step switches forward to the page-count step, passing on those
 * settings, the picker location and the layout filter. Back goes to home, not to the previous
 * step. The chooser is the only view, so measuring and layout are handed straight to it.
 */
package de.brilaro.cewe.applib_book.assistent.photobook;

import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.android.views.ViewImage2;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;
import de.brilaro.cewe.applib_book.ui.task.assistent.DesignChooserPBConfig;
import de.brilaro.cewe.applib_book.ui.task.assistent.UtilDesignPreviews;
import de.brilaro.cewe.applib_book.ui.task.assistent.ViewDesignChooserPB;
import de.brilaro.cewe.resources.LayoutProvider;
import de.brilaro.cewe.resources.dlp.DLCManager;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssets;
import de.brilaro.ds.onlineassets.DataSourceOnlineAssetsTransaction.PreviewOrientation;

import std.Optional;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

/**
 * Photo book assistant step: the user picks the design style; the next step sets the number of
 * pages ({@link UIS_AutoGenConfigurePages}).
 */
public class UIS_AssistentStylePB_V2 extends AbsUIS {

    private final InfoAssistent mSettings;
    private final Optional<IFilePicker.LocationSettings> mFilepickerUISettings;
    private final LayoutProvider.LayoutFilterRef mFilterRef;
    private final ViewDesignChooserPB mChooser;

    /**
     * @param origin the step the user comes from, as the switching log shows it
     */
    public UIS_AssistentStylePB_V2(UIController controller, String origin, InfoAssistent settings,
                                   Optional<IFilePicker.LocationSettings> filepickerUISettings,
                                   LayoutProvider.LayoutFilterRef filterRef) throws SwitchingException {
        super(controller, UIS_AssistentStylePB_V2.class.getSimpleName() + " from " + origin);
        mSettings = settings;
        mFilepickerUISettings = filepickerUISettings;
        mFilterRef = filterRef;
        // The chooser gets this state's back handling as its back action, so a back press in the
        // chooser also leads home.
        mChooser = new ViewDesignChooserPB(controller, settings.getIdArticle(), this::dispatchBackButtonClick,
                new DesignChooserPBConfig(2, true) {
                    @Override
                    public void setClickListenerForDownload(ViewImage2 viewImage, Optional<DTO> design,
                                                            PreviewOrientation previewOrientation, UIController ui) {
                        viewImage.setOnClickListener(v -> {
                            // An absent design, or one whose style can't be found, gives null, and
                            // the tap then does nothing.
                            String style = design.isPresent() ? styleOf(ui, previewOrientation, design.get()) : null;
                            if (style != null) {
                                goToNextState(style);
                            }
                        });
                    }
                });
        addView(mChooser);
    }

    /**
     * The design style a preview shows: online designs carry it in their id
     * (category/product/style/...), offline previews belong to a locally present style.
     */
    private static String styleOf(UIController ui, PreviewOrientation orientation, DTO design) {
        Id id = design.get(DTId.class).get();
        if (DataSourceOnlineAssets.ID.equals(design.getDataSourceId())) {
            // An online id is read as category/product/style/..., so the style is the third
            // segment (index 2); an id of two or fewer segments has none and gives null.
            return id.getSegmentCount() > 2 ? id.getSegment(2) : null;
        }
        // An offline preview is looked up among the locally present styles that list its id under
        // this orientation; that style's design element id is the style.
        DLCManager.DesignStyleMeta meta = UtilDesignPreviews.findMetaForId(ui, orientation, id);
        return meta != null ? meta.getDesignElementId() : null;
    }

    private void goToNextState(String style) {
        // The style goes into the shared settings before the switch, because the next step is
        // given this same settings object.
        mSettings.setStyle(style);
        setGoingForward(new AbsUserInterfaceState.OnSwitchState() {
            @Override
            public AbsUserInterfaceState switchState() throws SwitchingException {
                // The next step is only built when the switch runs, not when the tap happens.
                return new UIS_AutoGenConfigurePages(getController(), mSettings, mFilepickerUISettings, mFilterRef, false);
            }
        });
    }

    @Override
    public boolean dispatchBackButtonClick() {
        // Returning true marks the back press as handled, so nothing else acts on it.
        getController().goBackToHome();
        return true;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mChooser.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        mChooser.layout(l, t, r, b);
    }

    @Override
    protected void release() {
    }

    @Override
    protected boolean releasePriorStateChange(Runnable task) {
        return false;
    }
}
