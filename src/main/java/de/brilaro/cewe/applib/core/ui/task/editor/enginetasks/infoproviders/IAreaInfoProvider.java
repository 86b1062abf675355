/*
 * Contract for per-area info providers: getInfo asynchronously yields an optional IAreaInfo for an
 * area. Each info gives its icon, its warning and visibility flags, and a click action whose task
 * may yield a DTO.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.support.annotation.NonNull;

import de.brilaro.cewe.wdyppm.v1.Area;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.concurrent.Task;
import std.datasource.DTO;

public interface IAreaInfoProvider
{

    /**
     * Return Optional.<IAreaInfo>none as result value to skip
     */
    @NonNull
    Task<Optional<IAreaInfo>> getInfo(@NotNull Area selectedArea);

    interface IAreaInfo
    {
        boolean isWarning();

        boolean isAlwaysVisible();

        int getIcoResId();

        Task<Optional<DTO>> onClickInfo();
    }

}
