package de.brilaro.android.core.ui.dialogs;

import android.content.Context;

import std.Err;
import std.Optional;

/**
 * Builds the dialog that tells the user of an error and may offer to try again. Subclasses
 * decide the look in {@link #createDefault()}; they are made through {@link DialogBuilderFactory}
 * and need a constructor without arguments.
 */
public abstract class DialogBuilderError {
    private Context mContext;
    protected Throwable mThrowable;
    protected Err<?> mErr;
    protected CharSequence mTitle;
    protected Runnable mRunAgain;
    protected RunClose mRunClose;
    protected boolean mEnableCatchAllDialog = true;
    protected Optional<ISourceNameProvider> mSourceNameProvider = Optional.none();
    protected Optional<IInternetErrorCallback> mInternetErrorCallback = Optional.none();

    /**
     * Runs when the error dialog closes.
     */
    public interface RunClose {
        /**
         * @param aborted true if the dialog closed without the user asking to try again
         */
        void run(boolean aborted);
    }

    void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public DialogBuilderError setThrowable(Throwable throwable) {
        mThrowable = throwable;
        return this;
    }

    /**
     * @param title the title instead of the standard one (null: standard)
     */
    public DialogBuilderError setTitle(CharSequence title) {
        mTitle = title;
        return this;
    }

    public DialogBuilderError setErr(Err<?> err) {
        mErr = err;
        return this;
    }

    /**
     * @param runAgain null: no "try again"
     */
    public DialogBuilderError setRunAgain(Runnable runAgain) {
        mRunAgain = runAgain;
        return this;
    }

    public DialogBuilderError setRunClose(RunClose runClose) {
        mRunClose = runClose;
        return this;
    }

    /**
     * @param enable false: errors that have no special dialog get none at all
     */
    public DialogBuilderError setEnableCatchAllDialog(boolean enable) {
        mEnableCatchAllDialog = enable;
        return this;
    }

    public DialogBuilderError setSourceNameProvider(Optional<ISourceNameProvider> provider) {
        mSourceNameProvider = provider;
        return this;
    }

    public DialogBuilderError setInternetErrorCallback(Optional<IInternetErrorCallback> callback) {
        mInternetErrorCallback = callback;
        return this;
    }

    /**
     * @return the dialog, not yet shown, or null if there is none for this error
     */
    public Dialog create() {
        if (mThrowable == null && mErr != null) {
            mThrowable = mErr.asException();
        }
        return createDefault();
    }

    protected abstract Dialog createDefault();
}
