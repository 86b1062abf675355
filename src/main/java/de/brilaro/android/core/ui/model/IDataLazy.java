package de.brilaro.android.core.ui.model;

/**
 * A view whose data arrives later; its size counts only once it has finished loading.
 */
public interface IDataLazy {
    boolean hasFinishedLoading();
}
