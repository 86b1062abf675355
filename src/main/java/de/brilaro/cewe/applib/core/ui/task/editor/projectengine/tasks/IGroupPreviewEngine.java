package de.brilaro.cewe.applib.core.ui.task.editor.projectengine.tasks;

/**
 * Renders and caches one small preview per group (page) of the project, e.g. for the storyboard.
 */
public interface IGroupPreviewEngine<Canvas, Paint, PrjGrpId> {

    interface PreviewEngineListener<PrjGrpId> {
        /**
         * @param progress share of the groups rendered so far, 0..1
         */
        void onPreviewCreated(PrjGrpId group, float progress);
    }

    /**
     * Draws the preview of the group, if there is one yet.
     */
    void draw(Canvas target, Paint paint, PrjGrpId group);

    /**
     * Sets the preview size and starts rendering the previews of all groups.
     */
    void createGroupPreviews(int groupWidth, int groupHeight);

    /**
     * The group's content changed: its preview gets rendered again if needed.
     */
    void invalidateGroupPreview(PrjGrpId group);

    void setListener(PreviewEngineListener<PrjGrpId> listener);

    void destroy();
}
