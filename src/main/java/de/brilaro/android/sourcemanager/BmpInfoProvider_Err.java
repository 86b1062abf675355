/*
 * Supplies error info for bitmaps whose decoding failed: for a SloppyDecErr or Failed result it
 * fetches an error handler for the first decoder error and wraps it as an IBitmapInfo with the
 * handler's icon and a click action, while every other state yields none. The handler lookup runs
 * in the background, and the returned task is set when the lookup succeeds or fails. The OnFail,
 * OnFix and SimilarFailsProvider callbacks are optional and set through setters. OnFail is called
 * before each lookup and OnFix after each successful handling, with the id of the repaired item.
 */
package de.brilaro.android.sourcemanager;

import com.brilaro.wdg.bitmap.BitmapLookAndFeel;

import de.brilaro.android.views.IBitmapInfoProvider;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import std.Err;
import std.Optional;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DTO;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;

public class BmpInfoProvider_Err implements IBitmapInfoProvider {
    private OnFail mOnFail;
    private OnFix mOnFix;
    private SimilarFailsProvider mSimilarFailsProvider;
    /**
     * Default settings are used unless setErrHandlerSettings replaces them.
     */
    private ErrHandlerSettings mErrHandlerSettings = new ErrHandlerSettings();
    private final ContextProvider mContextProvider;

    public BmpInfoProvider_Err(final ContextProvider contextProvider) {
        this.mContextProvider = contextProvider;
    }

    public void setErrHandlerSettings(ErrHandlerSettings errHandlerSettings) {
        this.mErrHandlerSettings = errHandlerSettings;
    }

    public void setOnFail(final OnFail onFail) {
        this.mOnFail = onFail;
    }

    public void setOnFix(final OnFix onFix) {
        this.mOnFix = onFix;
    }

    public void setSimialarFailsProvider(final SimilarFailsProvider similarFailsProvider) {
        this.mSimilarFailsProvider = similarFailsProvider;
    }

    @Override
    public Task<Optional<IBitmapInfo>> getInfo(@NotNull final BitmapLookAndFeel.AdvancedBitmapResult r,
                                               @NotNull final Id id) {
        // Only these two states get error info; the rest fall through to an immediate none.
        if (r.getState() == BitmapLookAndFeel.BitmapResultState.SloppyDecErr
                || r.getState() == BitmapLookAndFeel.BitmapResultState.Failed) {

            final Task.SettableTask task = Task.SettableTask.create();
            // Expects at least one decoder error, as element 0 is cast to Err. OnFail runs on
            // every getInfo call for a failed bitmap, not just once per id.
            Task.create(Exec.inBackground(), ()-> {
                if (mOnFail !=null)
                    mOnFail.onFail(id, (Err) r.getDecoderError().get(0));
                SM.getErrHandler(mContextProvider, id, (Err) r.getDecoderError().get(0), mErrHandlerSettings)
                        .whenDone(Exec.inLimitedBackground(), rErrHandler-> {
                    // The handler lookup is expected to succeed, and a failed lookup is passed on
                    // to the returned task.
                    // The same handler then serves both the icon and every click.
                    try {
                        // assertOk throws for a failed lookup; catching it passes the failed
                        // result to the returned task instead of building an info.
                        rErrHandler.assertOk();
                    } catch (Throwable t) {
                        task.set(rErrHandler);
                        return Result.none();
                    }
                    task.set(Result.ok(Optional.<IBitmapInfo>some(new IBitmapInfo() {
                        @Override
                        public int getIcoResId() {
                            return rErrHandler.get().getIcoResId();
                        }

                        @Override
                        public Task<Optional<DTO>> onClickInfo() {

                            // Each click starts a separate handleError run with its own result
                            // task.
                            final Task.SettableTask resTaskDone = Task.SettableTask.create();
                            rErrHandler.get().handleError(new IErrorHandler.OnHandleErrorListener() {
                                @Override
                                public void onStart(Id id) {
                                }

                                @Override
                                public void onFailed(Id id, Err err) {
                                    // A handling failure becomes the click task's error.
                                    resTaskDone.set(AsyncErr.failed(err));
                                }

                                @Override
                                public void onSuccessful(final Id id, final DTO sb) {
                                    // The original id and the id stored in the fixed DTO are
                                    // reported; the click task then returns that DTO.
                                    if (mOnFix !=null)
                                        mOnFix.onFix(id, sb.get(DTId.class).get());
                                    resTaskDone.set(Result.ok(Optional.some(sb)));
                                }

                                @Override
                                public List<Id> getSimilarFails(Id id, Err err) {
                                    // Without a provider, no similar fails are offered and an
                                    // empty list is returned.
                                    if (mSimilarFailsProvider != null)
                                        return mSimilarFailsProvider.getSimilarFails(id, err);
                                    else
                                        return new ArrayList<Id>();
                                }

                                @Override
                                public List<ErrHandlerBuilder.ButtonData> getAdditionalSearchDialogButtons(Id id, Err err) {
                                    // No extra buttons are ever added to the search dialog.
                                    return new ArrayList<ErrHandlerBuilder.ButtonData>();
                                }
                            });
                            return resTaskDone;
                        }
                    })));
                    return Result.none();
                });

                return Result.none();
            });

            return task;

        }
        // Completes at once, since no handler lookup is needed for other states.
        return Task.create(Result.ok(Optional.<IBitmapInfo>none()));
    }

    public interface OnFail {
        void onFail(Id originalId, Err reason);
    }
    public interface OnFix {
        void onFix(Id originalId, Id newId);
    }
    public interface SimilarFailsProvider {
        List<Id> getSimilarFails(Id id, Err err);
    }
}
