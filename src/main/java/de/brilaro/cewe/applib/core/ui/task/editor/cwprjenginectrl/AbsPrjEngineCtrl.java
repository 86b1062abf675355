package de.brilaro.cewe.applib.core.ui.task.editor.cwprjenginectrl;

public abstract class AbsPrjEngineCtrl<PrjDoc extends de.brilaro.cewe.wdyppm.v1.ProjectDocument> {
}
