/*
 * Reports a broken-emoji problem for HTML areas that the area helper marks as having errors.
 * getInfo returns an already-completed task holding none when the area is not HTML or has no
 * errors. Otherwise it returns an entry that is always visible, is not a warning, uses the
 * broken-image icon and opens a message dialog when clicked.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.infoproviders;

import android.content.Context;
import android.support.annotation.NonNull;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.enginetasks.AreaHelper;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;

import org.jetbrains.annotations.NotNull;

import std.Optional;
import std.Result;
import std.concurrent.Task;
import std.datasource.DTO;

public class AIP_Emoji_Error implements IAreaInfoProvider
{
    private final AreaHelper mAreaHelper;
    private final Context    mContext;

    public AIP_Emoji_Error(Context ctx, AreaHelper areaHelper)
    {
        mAreaHelper = areaHelper;
        mContext = ctx;
    }

    @Override
    public @NonNull Task<Optional<IAreaInfo>> getInfo(@NotNull Area area)
    {
        if (!area.hasAbstraction(AreaHtml.class))
        {
            return Task.create(Result.ok( Optional.<IAreaInfo>none()));
        }
        // Both checks return the same empty result, so the caller cannot tell a non-HTML area from
        // an error-free one.
        if(!mAreaHelper.hasErrors(area)){
            return Task.create(Result.ok(Optional.<IAreaInfo>none()));

        }
        return Task.create(Result.ok( Optional.<IAreaInfo>some(new IAreaInfo()
        {
            @Override
            public int getIcoResId()
            {
                return R.drawable.ic_broken_image_white_36dp;
            }

            @Override
            public boolean isAlwaysVisible()
            {
                return true;
            }

            @Override
            public boolean isWarning()
            {
                return false;
            }

            @Override
            public Task<Optional<DTO>> onClickInfo()
            {
                // The task stays pending until the dialog is dismissed, and then always resolves
                // to none because the message changes no data.
                final Task.SettableTask<Optional<DTO>> task = Task.SettableTask.create();
                Dlg.showMessage(mContext, R.string.pb_text_broken_emoji)
                        .setOnDismissListener((dlg, cause) ->
                                task.set(Result.ok(Optional.<DTO>none())));

                return task;
            }
        })));
    }
}
