package de.brilaro.android.filepicker;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import de.brilaro.android.core.ui.mvw.modstate.MCSHBasic;
import de.brilaro.android.core.ui.mvw.views.ModularViewGroup;
import de.brilaro.android.fileselection.IFileSelection;

import std.Result;
import std.datasource.DSErr;
import std.datasource.abstractions.dao.Id;

/**
 * Shows the file selection in a modular view group: a child is selected when the id of its item
 * is in the selection. The handler follows the selection, so changes made elsewhere (another
 * picker view, the selection bar) show at once. It does not change the selection on touch; the
 * picker does that from its click listener.
 */
class MCSHFileSelection extends MCSHBasic {
    private final IAdapterId mAdapter;
    private final IFileSelection mSelection;
    private final IFileSelection.FileSelectionListener mListener = new IFileSelection.FileSelectionListener() {
        @Override
        public void onFilesSelected(IFileSelection selection, List<DTOContainer> files) {
            refreshChildren();
        }

        @Override
        public void onFilesDeselected(IFileSelection selection, List<DTOContainer> files) {
            refreshChildren();
        }

        @Override
        public void onAllFilesDeselected(IFileSelection selection, List<Id> ids) {
            refreshChildren();
        }

        @Override
        public void onPredictionChanged(IFileSelection selection) {
            refreshChildren();
        }
    };
    private boolean mDestroyed;

    MCSHFileSelection(ModularViewGroup mvg, IAdapterId adapter, IFileSelection selection) {
        super(mvg);
        mAdapter = adapter;
        mSelection = selection;
        mSelection.registerListener(mListener);
    }

    private void refreshChildren() {
        if (mDestroyed) {
            return;
        }
        mVG.post(() -> {
            if (mDestroyed) {
                return;
            }
            for (int i = 0; i < mVG.getChildCount(); i++) {
                restoreState(mVG.getChildAt(i));
            }
        });
    }

    @Override
    public boolean canTellLastPressedView() {
        return false;
    }

    @Override
    public void restoreState(View v) {
        Integer position = mMVG.getViewPositionByItemId(v.getId());
        if (position == null || position < 0) {
            v.setSelected(false);
            return;
        }
        Result<Id, DSErr> id = mAdapter.getId(position);
        v.setSelected(id.isOk() && mSelection.has(id.get()));
    }

    @Override
    public boolean isAllowedToClearAllStates() {
        // the selection belongs to the picker, not to this view
        return false;
    }

    @Override
    public void clearAllStates() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void destroy() {
        mDestroyed = true;
        mSelection.unregisterListener(mListener);
    }
}
