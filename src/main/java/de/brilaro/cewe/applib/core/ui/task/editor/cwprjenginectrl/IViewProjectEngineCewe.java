package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import de.brilaro.android.core.ui.dnd.DnDOnDragStartListener;
import de.brilaro.cewe.applib.core.ui.task.editor.dnd.IDnDViewProvider;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.PRE_Cewe;

/**
 * The editor's project view: it shows the render engine and starts dragging an area's content
 * (swap by long press).
 */
public interface IViewProjectEngineCewe extends IDnDViewProvider {

    PRE_Cewe getProjectRenderEngine();

    void registerOnDragStartListener(DnDOnDragStartListener onDragStartListener);

    void unRegisterOnDragStartListener(DnDOnDragStartListener onDragStartListener);

    /**
     * The user long-pressed the area to swap: its content starts being dragged.
     */
    void startSwapContent();

    void endSwapContent();
}
