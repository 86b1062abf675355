package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.edit;

import com.brilaro.wdg.ICanvas;
import com.brilaro.wdg.IGraphics;

import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AbsEngineTask;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.wdyppm.v1.GroupId;

public abstract class PEE_Cewe extends AbsEngineTask implements IProjectEditEngine<ICanvas, GroupId> {
    public PEE_Cewe(IGraphics g) { super(g); }
}
