package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

public interface ImagePreviewsCallbacks {
}
