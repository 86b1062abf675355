package de.brilaro.android.sourcemanager;

import android.content.Context;

import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;

import std.Optional;

/**
 * Names a data source by the name of the source it belongs to, else by its id.
 */
public class DefaultSourceNameProvider implements ISourceNameProvider {
    @Override
    public String getSourceName(Context context, String dataSourceId) {
        Optional<ISourceManager.ISource> source = SourceManager.get().guessSourceByDataSourceId(dataSourceId);
        return source.isPresent() ? context.getString(source.get().getResIdName()) : dataSourceId;
    }
}
