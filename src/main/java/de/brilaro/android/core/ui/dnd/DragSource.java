/*
 * A view a drag can start from, with the handler that makes its data.
 */
package de.brilaro.android.core.ui.dnd;

import android.view.View;

/**
 * Where drags start.
 */
public interface DragSource {
    View getView();

    boolean canExport();

    ExportHandler getExportHandler();
}
