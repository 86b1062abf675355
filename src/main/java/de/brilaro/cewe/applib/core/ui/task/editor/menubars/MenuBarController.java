package de.brilaro.cewe.applib.core.ui.task.editor.menubars;

import android.view.View;

import com.brilaro.wdg.Dimension;
import com.brilaro.wdg.ITypeface;
import com.brilaro.wdg.RectF;
import com.brilaro.wdg.filter.FilterSettings;

import de.brilaro.android.core.concurrent.RunnableOnce;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.UIS_Editor;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.renderelements.ImageController;
import de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl.HistoryAction;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.ViewEffectsPreview;
import de.brilaro.cewe.applib.core.ui.task.editor.menubars.effects.ViewMenuEffect;
import de.brilaro.cewe.applib.core.utils.UtilOrientation;
import de.brilaro.cewe.book.DesignStyleV2.AreaProperties;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaBase;
import de.brilaro.cewe.wdyppm.v1.AreaBorder;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.HtmlTextEditorPPM;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;
import de.brilaro.cewe.wdyppm.v1.UtilWDYPPM;
import de.brilaro.cewe.wdyppm.v1.border.BorderColorStroke;
import de.brilaro.html.Alignment;
import de.brilaro.html.Unit;
import de.brilaro.wdg.android.AndroidGraphics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTDisplayName;
import std.datasource.abstractions.dao.Id;

/**
 * Shows the menu bar that fits the selected area (photo or text) at the bottom of the editor,
 * and the before/after preview of a photo's effects.
 */
public class MenuBarController {

    private final UIS_Editor mEditor;
    private final CWProject<? extends ProjectDocument> mProject;
    private final MenuBarImage mBarImage;
    private final MenuBarHtml mBarHtml;
    private final ViewEffectsPreview mPreview;
    private final ViewMenuEffect mBarEffect;
    private final ViewMenuBorder mBarBorder;
    private AreaBorder mBorderArea;
    private AreaImage mEffectArea;
    private String mPreviewAreaId;
    private List<FilterSettings> mEffectsBefore;
    private AbsMenuBar<?> mCurrent;
    private boolean mTranscoding;

    public MenuBarController(UIS_Editor editor, CWProject<? extends ProjectDocument> project,
                             ImageController imageController) {
        mEditor = editor;
        mProject = project;
        mBarImage = new MenuBarImage(editor, project);
        mBarHtml = new MenuBarHtml(editor, project);
        mBarHtml.setListenerHtml(new MenuBarHtml.MenuBarHtmlListener() {
            @Override
            public void onChangeFontSettings(AreaHtml selArea) {
                // the text styles are offered in the text bar, whose styles are dropped onto the area
            }

            @Override
            public void onTextChanged(String text) {
                setText(mBarHtml.mSelectedArea, text);
            }

            @Override
            public void onEditorClosed() {
                mEditor.getPrjEngineCtrl().invalidate();
            }

            @Override
            public void onAreaDraw(AreaHtml selArea) {
                mEditor.getDrawController().enableDrawMode(selArea.getArea());
            }
        });
        mPreview = new ViewEffectsPreview(editor.getContext());
        mPreview.setVisibility(View.GONE);
        mPreview.setListener(pos -> {
            mEditor.getPrjEngineCtrl().getEngineRender().setEffectPreviewSplitterPos(pos);
            mEditor.getPrjEngineCtrl().invalidate();
        });
        mBarEffect = new ViewMenuEffect(editor.getContext(), editor.getRecentColorController(), editor);
        mBarEffect.setListenerEffect(new ViewMenuEffect.EffectBarListener() {
            @Override
            public void onChangeFilterSettings(List<FilterSettings> list) {
                setEffects(list);
            }

            @Override
            public void onChangeCurrentFilter(int pos) {
            }

            @Override
            public void onCancel() {
                setEffects(mEffectsBefore);
                closeEffects();
            }

            @Override
            public void onApply(List<FilterSettings> filterSettings) {
                setEffects(filterSettings);
                closeEffects();
                mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
            }

            @Override
            public void onRemove(List<FilterSettings> filterSettings, boolean bEmpty) {
                setEffects(filterSettings);
                if (bEmpty) {
                    closeEffects();
                    mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
                }
            }
        });
        mBarBorder = new ViewMenuBorder(editor.getContext());
        mBarBorder.setListenerBorder(new ViewMenuBorder.BorderBarListener() {
            @Override
            public void onChangeBorder(BorderColorStroke.BorderSettingsColorStroke settings) {
                mEditor.getPrjEngineCtrl().getEngineRender().updateBorderPreviewForSelection(settings);
            }

            @Override
            public void onCancel() {
                closeBorder();
            }

            @Override
            public void onApply(BorderColorStroke.BorderSettingsColorStroke settings) {
                mBorderArea.setBorderSettings(settings);
                closeBorder();
                mEditor.getPrjEngineCtrl().dispatchUndoSnapshot(HistoryAction.SET_CONTENT);
            }
        });
        mBarImage.setListenerImage(new MenuBarImage.IMenuBarImage() {
            @Override
            public void onAreaDetails(AreaImage area) {
                showDetails(area, imageController);
            }

            @Override
            public void onAreaEffect() {
                openEffects(mBarImage.mSelectedArea);
            }

            @Override
            public void onAreaDraw(AreaImage area) {
                mEditor.getDrawController().enableDrawMode(area.getArea());
            }

            @Override
            public void onOpenDnDBarPhotos() {
                mEditor.openDndBarPhotos();
            }

            @Override
            public void onAreaVideoRemoveStorage(AreaImage rImage) {
            }

            @Override
            public void onAreaEditVideo(AreaImage rImage, PropertiesVideo rVideo, RunnableOnce onDismiss) {
                onDismiss.run();
            }
        });
        // the buttons that both bars share: border, delete, to front and to back
        AbsMenuBar.MenuBarListener<AreaBase> listener = new AbsMenuBar.MenuBarListener<AreaBase>() {
            @Override
            public boolean onAreaBorder(AreaBase area) {
                // the border bar takes the menu bar's place and shows the chosen border on the page, from its opening, until it is applied or cancelled
                mBorderArea = area.getArea().getAbstraction(AreaBorder.class);
                mCurrent.hide(false);
                mBarBorder.show(null);
                mEditor.getPrjEngineCtrl().getEngineRender().updateBorderPreviewForSelection(mBarBorder.getSettings());
                return true;
            }

            @Override
            public boolean onAreaDelete(AreaBase area) {
                // an area that may not be removed loses its content (its button is enabled only while it has some)
                if (area.getArea().getMarkerHelper().isFixedRemovalArea()) {
                    return mEditor.getPrjEngineCtrl().removeContent(true) != null;
                }
                mEditor.getPrjEngineCtrl().delete();
                return true;
            }

            @Override
            public boolean onAreaDown() {
                return mEditor.getPrjEngineCtrl().changeZDown();
            }

            @Override
            public boolean onAreaUp() {
                return mEditor.getPrjEngineCtrl().changeZUp();
            }
        };
        mBarImage.setListener(listener);
        mBarHtml.setListener(listener);
    }

    /**
     * Shows the effects of the photo's area for changing, removing and applying them.
     */
    void openEffects(AreaImage area) {
        if (area == null || area.getImageEffects().isEmpty()) {
            return;
        }
        mEffectArea = area;
        mEffectsBefore = new ArrayList<>(area.getImageEffects());
        mBarImage.hide(false);
        mBarEffect.setProperties(area.getImageEffects());
        mBarEffect.show(null);
    }

    private void closeEffects() {
        mBarEffect.hide(false);
        mEffectArea = null;
        show();
    }

    private void closeBorder() {
        mEditor.getPrjEngineCtrl().getEngineRender().disableBorderPreview();
        mBarBorder.hide(false);
        mBorderArea = null;
        show();
    }

    private void setEffects(List<FilterSettings> effects) {
        if (mEffectArea != null) {
            mEffectArea.setImageEffects(effects);
            mEditor.getPrjEngineCtrl().invalidate();
        }
    }

    /**
     * Shows the photo's name, its size in pixels and its resolution at the area's size, with the remark where it is too low.
     */
    private void showDetails(AreaImage area, ImageController images) {
        Id id = area.getImage();
        Result<DTO, DSErr> dto = DS.get(images.getDSPool(), id);
        StringBuilder text = new StringBuilder(dto.isOk() ? dto.get().get(DTDisplayName.class, id.getLastSegment()) : id.getLastSegment());
        try {
            Dimension size = images.getRotImageSize(id);
            text.append('\n').append(size.getWidth()).append(" x ").append(size.getHeight()).append(" px");
        } catch (IOException e) {
            // a photo that can't be read has no size to show
        }
        text.append('\n').append((int) area.getDPI()).append(" dpi");
        if (AreaHelper.CreateWithProject(mProject).checkResQuality(area) == AreaHelper.ResQuality.LOW) {
            text.append("\n\n").append(mEditor.getContext().getString(R.string.pb_text_image_low_dpi));
        }
        Dlg.showMessage(mEditor.getContext(), mEditor.getContext().getString(R.string.dlg_details), text);
    }

    /**
     * Gives the text area the text, in the font, size, colour and alignment of its first text.
     */
    static void setText(AreaHtml area, String text) {
        HtmlTextEditorPPM old = HtmlTextEditorPPM.editHTML(area);
        List<ITypeface> fonts = old.getFonttypes(AndroidGraphics.getInstance().getFontManager());
        List<Alignment> alignments = old.getAlignments();
        AreaProperties.applyTextStyle(area, text, fonts.isEmpty() ? null : fonts.get(0).getFamilyName(),
                old.getTextSize(Unit.POINT), old.getFirstColor() == 0 ? null : String.format("#%06X", old.getFirstColor() & 0xFFFFFF),
                false, false, alignments.isEmpty() ? null : alignments.get(0).getMode().name());
    }

    public List<View> getViews() {
        return Arrays.<View>asList(mBarImage, mBarHtml, mBarEffect, mBarBorder, mPreview);
    }

    public View getViewPreview() {
        return mPreview;
    }

    private Area getArea(String areaId) {
        return areaId == null || !mProject.getModel().isPresent() ? null
                : mProject.getModel().get().getArea(areaId);
    }

    /**
     * Prepares the bar of the area (without showing it).
     */
    public void open(String areaId) {
        Area area = getArea(areaId);
        close();
        if (area == null) {
            return;
        }
        if (area.hasAbstraction(AreaImage.class)) {
            mBarImage.mSelectedArea = area.getAbstraction(AreaImage.class);
            mCurrent = mBarImage;
        } else if (area.hasAbstraction(AreaHtml.class)) {
            mBarHtml.mSelectedArea = area.getAbstraction(AreaHtml.class);
            mCurrent = mBarHtml;
        }
    }

    /**
     * The user touched the selected area again: the bar opens its editor if it was visible at
     * the touch, otherwise it is shown.
     */
    public void edit(boolean wasVisible) {
        if (mCurrent == null) {
            return;
        }
        if (wasVisible) {
            mCurrent.edit();
        } else {
            show();
        }
    }

    public void show() {
        if (mCurrent != null) {
            mCurrent.show((RunnableOnce) null);
        }
    }

    public void hide() {
        if (mCurrent != null) {
            mCurrent.hide(true);
        }
    }

    public void toggle() {
        if (isMenuBarVisible()) {
            hide();
        } else {
            show();
        }
    }

    public void close() {
        if (mCurrent != null) {
            mCurrent.close();
        }
        mCurrent = null;
        cancelEffectsPreview();
        if (mEffectArea != null) {
            closeEffects();
        }
        if (mBorderArea != null) {
            closeBorder();
        }
    }

    public boolean isMenuBarVisible() {
        return mCurrent != null && mCurrent.isShowing();
    }

    /**
     * Shows or hides the before/after preview of the selected photo's effects.
     */
    public void showEffectsPreview(boolean show) {
        Area area = (Area) mEditor.getPrjEngineCtrl().getSelArea();
        if (!show || area == null || !area.hasAbstraction(AreaImage.class)) {
            cancelEffectsPreview();
            return;
        }
        RectF bounds = mEditor.getPrjEngineCtrl().getSelAreaWindowBounds();
        if (bounds == null) {
            return;
        }
        if (mPreviewAreaId == null) {
            // the engine draws the photo with all its effects left of the split line ("After") and without its last one right of it
            mPreviewAreaId = area.getId();
            mEditor.getPrjEngineCtrl().getEngineRender().enableEffectsPreview(mPreviewAreaId,
                    area.getAbstraction(AreaImage.class).getImageEffects().size() - 1);
        }
        mPreview.setVisibility(View.VISIBLE);
        mPreview.show(area.getAbstraction(AreaImage.class), mEditor.getPrjEngineCtrl().getEngineTouch().getViewScale(),
                bounds, area.getRotation());
    }

    public boolean isEffectsPreviewVisible() {
        return mPreview.isVisible();
    }

    public void cancelEffectsPreview() {
        if (mPreviewAreaId != null) {
            mEditor.getPrjEngineCtrl().getEngineRender().disableEffectsPreview(mPreviewAreaId);
            mPreviewAreaId = null;
        }
        mPreview.hide();
        mPreview.setVisibility(View.GONE);
    }

    /**
     * While a video is transcoded its editing stays off.
     */
    public void configureTranscoding(boolean transcoding) {
        mTranscoding = transcoding;
    }

    /**
     * Opens the video editing of the image area.
     */
    public void onAreaEditVideo(String areaId, boolean transcoding, boolean playing) {
        Area area = getArea(areaId);
        if (area == null || !area.hasAbstraction(AreaImage.class) || mTranscoding) {
            return;
        }
        PropertiesVideo video = AreaHelper.getVideoProperties(area);
        if (video != null) {
            mBarImage.onAreaEditVideo(area.getAbstraction(AreaImage.class), video, null);
        }
    }

    public void notifyOrientationChanged(UtilWDYPPM.Orientation orientation) {
        mPreview.setOrientation(orientation);
    }

    public void onMeasure(int width, int height, int barHeight) {
        int w = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int h = View.MeasureSpec.makeMeasureSpec(Math.max(0, height - barHeight), View.MeasureSpec.AT_MOST);
        mBarImage.measure(w, h);
        mBarHtml.measure(w, h);
        mBarEffect.measure(w, h);
        mBarBorder.measure(w, h);
        // the preview has a size only once show() gave it its bounds
        if (mPreview.getVisibility() != View.GONE) {
            mPreview.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
    }

    /**
     * The bars sit centred at the bottom, above the drag-and-drop bar; a menu bar that is vertical (in portrait) stands at the
     * right edge, centred in the height above the drag-and-drop bar, so the middle of the page stays free.
     */
    public void onLayout(int left, int top, int right, int bottom, int barHeight) {
        boolean vertical = !UtilOrientation.isDeviceInLandscapeMode(mEditor.getController());
        for (View bar : new View[]{mBarImage, mBarHtml, mBarEffect, mBarBorder}) {
            int w = bar.getMeasuredWidth();
            int h = bar.getMeasuredHeight();
            int l = left + (right - left - w) / 2;
            int b = bottom - barHeight;
            if (vertical && bar instanceof AbsMenuBar) {
                l = right - w;
                b -= (b - top - h) / 2;
            }
            bar.layout(l, b - h, l + w, b);
        }
        // the preview lies over the selected area (in the engine view, which starts at top) at its measured size, which leaves
        // room for its thumbs and texts on each side
        RectF bounds = mPreview.isVisible() ? mEditor.getPrjEngineCtrl().getSelAreaWindowBounds() : null;
        if (bounds != null) {
            int l = left + (int) (bounds.left - mPreview.getThumbSize() - mPreview.getTextOffset());
            int t = top + (int) (bounds.top - mPreview.getThumbSize() - mPreview.getTextOffset());
            mPreview.layout(l, t, l + mPreview.getMeasuredWidth(), t + mPreview.getMeasuredHeight());
        }
    }
}
