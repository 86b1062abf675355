/*
 * Flags image areas whose resolution the area helper rates as LOW. getInfo returns a completed
 * task with none for non-image areas and for every other quality value. For LOW it returns a
 * warning entry with the warning icon that is not always visible and, when clicked, shows the
 * low-DPI message.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;
import android.support.annotation.NonNull;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaImage;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.DTO;

public class AIP_Resolution implements IAreaInfoProvider
{
    private final AreaHelper mAreaHelper;
    private final Context    mContext;

    public AIP_Resolution(Context ctx, AreaHelper areaHelper)
    {
        mAreaHelper = areaHelper;
        mContext = ctx;
    }

    @Override
    public @NonNull Task<Optional<IAreaInfo>> getInfo(@NotNull Area area)
    {
        if (!area.hasAbstraction(AreaImage.class))
        {
            return Task.create(Result.ok( Optional.<IAreaInfo>none()));
        }
        AreaImage img = area.getAbstraction(AreaImage.class);
        // Only the exact LOW value yields an entry; any other ResQuality value is treated as
        // acceptable and skipped.
        AreaHelper.ResQuality res = mAreaHelper.checkResQuality(img);
        if(res!= AreaHelper.ResQuality.LOW){
            return Task.create(Result.ok( Optional.<IAreaInfo>none()));
        }
        return Task.create(Result.ok( Optional.<IAreaInfo>some(new IAreaInfo()
        {
            @Override
            public int getIcoResId()
            {
                return R.drawable.ic_action_warning_light;
            }

            @Override
            public boolean isAlwaysVisible()
            {
                return false;
            }

            @Override
            public boolean isWarning()
            {
                return true;
            }

            @Override
            public Task<Optional<DTO>> onClickInfo()
            {
                // Completion is tied to the dialog's dismiss listener, so a caller awaiting the
                // click task continues only after the user closes the message; the result is
                // always none.
                final Task.SettableTask<Optional<DTO>> task = Task.SettableTask.create();
                Dlg.showMessage(mContext, R.string.pb_text_image_low_dpi)
                        .setOnDismissListener((dlg, cause) ->
                                task.set(Result.ok(Optional.<DTO>none())));

                return task;
            }
        })));
    }
}
