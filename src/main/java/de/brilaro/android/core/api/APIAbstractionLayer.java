package de.brilaro.android.core.api;

/**
 * Calls that differ between API levels; the level is the one of {@link API}.
 */
public class APIAbstractionLayer extends API {
}
