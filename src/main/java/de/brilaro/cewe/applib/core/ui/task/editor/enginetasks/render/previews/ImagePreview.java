package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.render.previews;

public class ImagePreview {
}
