/*
 * Joins the generic ViewProjectEngine with the editor's IViewProjectEngineCewe contract. Being
 * abstract, it leaves whatever of that interface ViewProjectEngine does not cover to subclasses.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

import android.content.Context;

import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.ViewProjectEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectEditEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectRenderEngine;
import de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks.IProjectTouchEngine;

/**
 * Base of the editor's project view.
 */
public abstract class AbsViewPrjEngineCewe extends ViewProjectEngine implements IViewProjectEngineCewe {

    public AbsViewPrjEngineCewe(Context context, IProjectRenderEngine renderEngine, IProjectTouchEngine touchEngine,
                                IProjectEditEngine editEngine) {
        // The render, touch and edit engines go to ViewProjectEngine unchanged and in this order.
        super(context, renderEngine, touchEngine, editEngine);
    }
}
