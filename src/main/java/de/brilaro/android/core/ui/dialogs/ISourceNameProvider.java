package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

/**
 * Turns the id of a data source into a name the user understands.
 */
public interface ISourceNameProvider {
    String getSourceName(Context context, String dataSourceId);
}
