package de.brilaro.android.core.ui.dnd;

/**
 * Hears a drag over a target.
 */
public interface DropTargetListener {
    void dragEnter(DnDEvent event);

    void dragOver(DnDEvent event);

    void dragExit(DnDEvent event);

    /**
     * @return true if the listener took the data itself (the import handler is not asked then)
     */
    boolean drop(DnDEvent event);

    /**
     * @return false to refuse the data although the import handler could take it
     */
    boolean accepts(DnDEvent event);

    void dropActionChanged(DnDEvent event);
}
