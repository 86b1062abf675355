package de.brilaro.cewe.applib_book.assistent.photobook;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.filepicker.IFilePicker;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.assistent.model.InfoAssistent;
import de.brilaro.cewe.applib.print.ui.task.a_selectprints.UIS_Photoselection;
import de.brilaro.cewe.applib_book.autogenerator.UIS_AutoGenConfigurePages;

import java.util.ArrayList;

import std.Optional;

/**
 * Photo book assistant step: the user chooses the book's photos through the file picker; the next
 * step is the design style ({@link UIS_AssistentStylePB_V2}), which hands the photos and the
 * picker's location on to the page count and the autogenerator, or the page count where the style is named.
 */
public class UIS_PhotoselectionPB extends UIS_Photoselection<UIController<?>, WDYActivity> {

    private final InfoAssistent mSettings;

    public UIS_PhotoselectionPB(UIController<?> controller, InfoAssistent settings) throws SwitchingException {
        super(controller, UIS_PhotoselectionPB.class.getSimpleName(), UIS_AssistentStylePB_V2.class, null, 0, null, null, null);
        mSettings = settings;
    }

    @Override
    protected void goToNextState(boolean forceNext) {
        if (mSelectedFiles.isEmpty()) {
            return;
        }
        mSettings.setSelectedPhotos(new ArrayList<>(mSelectedFiles));
        Optional<IFilePicker.LocationSettings> location = mFilePicker.getLocationSettings();
        // a style named before (a project link's) goes straight on to the page count
        UIStates.setGoingForward(getController(), () -> mSettings.getStyle() != null
                ? new UIS_AutoGenConfigurePages(getController(), mSettings, location, null, false)
                : new UIS_AssistentStylePB_V2(getController(), UIS_PhotoselectionPB.class.getSimpleName(), mSettings, location, null));
    }
}
