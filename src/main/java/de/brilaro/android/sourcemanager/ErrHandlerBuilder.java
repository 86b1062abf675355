/*
 * Builds the handler for one failed read. build inspects the error's trace and the source owning
 * the id's data source, then returns one of three Handler variants, checked in order: log in for
 * denied access to an online source, search for a missing object when the settings allow it, and
 * otherwise show the error and offer a retry. Each handler's handleError calls onStart, turns the
 * throwable into an Err and runs its fix, which ends in onSuccessful or onFailed on the listener.
 * Dialogs are started on the main thread, and reading again runs in the background.
 */
package de.brilaro.android.sourcemanager;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.ISourceNameProvider;
import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.sourcemanager.dslinker.DSLinkerDialogBuilder;
import de.brilaro.core.concurrent.FutureCallback;

import std.Err;
import std.Lang;
import std.Optional;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.abstractions.dao.Id;

/**
 * Chooses how an error in reading an object is fixed:
 * <ul>
 * <li>denied access to an online source: log in (or renew an expired account), then read again;</li>
 * <li>a missing object: let the user search the sources for it;</li>
 * <li>anything else: show the error and offer to read again.</li>
 * </ul>
 */
public class ErrHandlerBuilder {
    private final ISourceManager mSourceManager;
    private final ContextProvider mContextProvider;
    /**
     * The failed object; it is the only id reported to the listener, except in the search handler,
     * which also reports similar failures.
     */
    private final Id mId;
    private final Throwable mError;
    private final ErrHandlerSettings mSettings;

    /**
     * An extra button of the search dialog; it gets the dialog's content view.
     */
    public static class ButtonData {
        public String label;
        public View.OnClickListener onClickListener;
    }

    public ErrHandlerBuilder(ISourceManager sourceManager, ContextProvider contextProvider, Id id, Throwable error,
                             ErrHandlerSettings settings) {
        mSourceManager = sourceManager;
        mContextProvider = contextProvider;
        mId = id;
        mError = error;
        mSettings = settings;
    }

    public IErrorHandler build() {
        // With no source found, only the search and generic cases remain.
        Optional<ISourceManager.ISource> source = mSourceManager.guessSourceByDataSourceId(mId.getDataSourceId());
        boolean expired = Lang.traceContainsType(mError, DSErr.DSErrType.AccountExpired);
        // An expired account counts as denied. For example, AuthenticationDenied on a source that
        // is not online falls through to the later checks.
        boolean denied = expired
                || Lang.traceContainsType(mError, DSErr.DSErrType.AuthenticationDenied)
                || Lang.traceContainsType(mError, DSErr.DSErrType.PermissionDenied);
        if (denied && source.isPresent() && source.get().isOnlineSource()) {
            return new Handler(R.drawable.btn_log_inout) {
                @Override
                void fix(IErrorHandler.OnHandleErrorListener listener, Err<?> err) {
                    // An expired account is reactivated with the error; otherwise the source
                    // simply logs in.
                    Task<std.None> login = expired
                            ? source.get().reactivateExpiredAccount(mContextProvider, err)
                            : source.get().login(mContextProvider);
                    // After a successful login the object is read again; a failed login reports
                    // the login's error, not the original one.
                    login.whenDone(Exec.inBackground(), r -> {
                        if (r.isOk()) {
                            readAgain(listener, err);
                        } else {
                            listener.onFailed(mId, r.getErr());
                        }
                        return Result.none();
                    });
                }
            };
        }
        if (Lang.traceContainsType(mError, DSErr.DSErrType.ResourceNotFound) && mSettings.isSearchMissing()) {
            return new Handler(R.drawable.ic_broken_image_white_36dp) {
                @Override
                void fix(IErrorHandler.OnHandleErrorListener listener, Err<?> err) {
                    // The failed id comes first, then similar failures without duplicates, keeping
                    // their order. For example, A with similar [B, A, C] gives [A, B, C].
                    List<Id> ids = new ArrayList<>();
                    ids.add(mId);
                    for (Id similar : listener.getSimilarFails(mId, err)) {
                        if (!ids.contains(similar)) {
                            ids.add(similar);
                        }
                    }
                    List<ButtonData> buttons = listener.getAdditionalSearchDialogButtons(mId, err);
                    main.run(() -> DSLinkerDialogBuilder.showDialogStart(mContextProvider, mSourceManager.getDataSourcePool(), ids, buttons)
                            .addCallback(new FutureCallback<HashMap<Id, List<DTO>>>() {
                                @Override
                                public void onSuccess(HashMap<Id, List<DTO>> found) {
                                    // Each id takes the first object found for it; ids with
                                    // nothing found, or all ids when the map is null, fail with
                                    // the original error.
                                    for (Id id : ids) {
                                        List<DTO> dtos = found == null ? null : found.get(id);
                                        if (dtos != null && !dtos.isEmpty()) {
                                            mSourceManager.notifyOnErrFixed(id, dtos.get(0), err);
                                            listener.onSuccessful(id, dtos.get(0));
                                        } else {
                                            listener.onFailed(id, err);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    // If the dialog itself fails, only the originally failed id is
                                    // reported; the similar ones are not.
                                    listener.onFailed(mId, err);
                                }
                            }));
                }
            };
        }
        return new Handler(R.drawable.ic_broken_image_white_36dp) {
            @Override
            void fix(IErrorHandler.OnHandleErrorListener listener, Err<?> err) {
                // Lets the error dialog name a data source by the name of its source.
                ISourceNameProvider names = new DefaultSourceNameProvider();
                main.run(() -> Dlg.fixShowError(mContextProvider.getContext(), err,
                        () -> readAgain(listener, err),
                        aborted -> {
                            // Failure is reported only when the dialog says it was aborted.
                            if (aborted) {
                                listener.onFailed(mId, err);
                            }
                        }, Optional.some(names)));
            }
        };
    }

    private Err<?> asErr() {
        // Uses the first Err in the cause chain. If there is none, the throwable is wrapped as a
        // ChannelError, with String.valueOf turning a null message into "null".
        Err<?> err = Lang.firstInTrace(mError, Err.class);
        return err != null ? err : new DSErr(DSErr.DSErrType.ChannelError, String.valueOf(mError.getMessage()), mError);
    }

    private void readAgain(IErrorHandler.OnHandleErrorListener listener, Err<?> err) {
        // Whether the pool cache is used depends on the settings. On success the manager is told
        // first, so OnErrFixed listeners hear of it, and then the listener is told.
        Task.create(Exec.inBackground(), () -> SourceManager.getDTO(mId, mSettings.isUseDTOCache())).whenDone(Exec.inBackground(), r -> {
            if (r.isOk()) {
                DTO dto = r.get();
                mSourceManager.notifyOnErrFixed(mId, dto, err);
                listener.onSuccessful(mId, dto);
            } else {
                listener.onFailed(mId, r.getErr());
            }
            return Result.none();
        });
    }

    /**
     * An inner class, so every variant reports against the builder's id and settings.
     */
    private abstract class Handler implements IErrorHandler {
        private final int mIcon;

        Handler(int icon) {
            mIcon = icon;
        }

        @Override
        public int getIcoResId() {
            return mIcon;
        }

        @Override
        public void handleError(OnHandleErrorListener listener) {
            // onStart comes before fix, which may finish later on another thread.
            listener.onStart(mId);
            fix(listener, asErr());
        }

        abstract void fix(OnHandleErrorListener listener, Err<?> err);
    }
}
