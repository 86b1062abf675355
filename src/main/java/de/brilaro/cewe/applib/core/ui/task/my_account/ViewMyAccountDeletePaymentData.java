/*
 * Shows whether the account has acknowledged payment data and offers a button that withdraws that
 * acknowledgement. The layout is inflated on a background thread, and mLoaded is signalled after
 * that, so every later UI update waits on it first. refresh reads the user on a worker thread in
 * mThreads, shows a progress bar meanwhile, then sets the text and button. A tap sends
 * updateUserAcknowledgePaymentData(false) and refreshes, even when that call fails with a
 * CodeException. Detaching from the window interrupts the refresh workers.
 */
package de.brilaro.cewe.applib.core.ui.task.my_account;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.CodeException;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SimpleCondition;
import de.brilaro.dsError.UtilDSError;

public class ViewMyAccountDeletePaymentData extends FrameLayout {

    @BindView(R.id.progress)
    ProgressBar mProgress;

    @BindView(R.id.text)
    TextView mText;

    @BindView(R.id.button)
    Button mButton;

    /**
     * Gate opened once inflation and binding have run; showProgress awaits it, so no bound field
     * is touched while it is still null.
     */
    SimpleCondition mLoaded = new SimpleCondition();
    /**
     * Thread group for the refresh workers, so that a single interrupt on detach reaches all of
     * them.
     */
    ThreadGroup mThreads;

    CWModuleManager mCewe;

    public ViewMyAccountDeletePaymentData(@NonNull Context context) {
        super(context);

        mThreads = new ThreadGroup(Thread.currentThread().getThreadGroup(), getClass().getName());
        mCewe = ((AbsApplicationCewe) context.getApplicationContext()).getCEWEModuleManager();
        // The layout is inflated and bound off the main thread, while setText and addView are
        // posted to the main thread. signal comes after that post, so waiters are released only
        // after binding is done.
        UIController.asyncViewInit(mThreads, () -> {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.my_account_delete_payment_data, this, false);
            ButterKnife.bind(this, view);
            de.brilaro.android.core.concurrent.main.run(() -> {
                mButton.setText(R.string.my_account_delete_payment_data_delete_button_title);
                addView(view);
            });
            mLoaded.signal();
        });
        // Started right away; its worker blocks on mLoaded until the layout is ready.
        refresh();
    }

    @OnClick(R.id.button)
    void onClickDeletePaymentData() {
        // The spinner is shown first; a CodeException from the update still leads to refresh, so
        // the spinner is replaced by the current server state rather than left running.
        Forked.fork(() -> {
            try {
                showProgress(true);
                UtilDSError.handleErrors(getContext(), () -> {
                    mCewe.getModule(CWMXTCIService.class).getXTCI()
                            .updateUserAcknowledgePaymentData(false);
                });
                refresh();
            } catch (InterruptedException e) {
                // ignore
            } catch (CodeException e) {
                refresh();
            }
        });
    }

    protected void showProgress(boolean b) throws InterruptedException {
        // Blocks the calling worker until binding is done; an interrupt here ends the worker
        // through the caller's catch.
        mLoaded.await();
        de.brilaro.android.core.concurrent.main.run(() -> {
            if (b) {
                mProgress.setVisibility(View.VISIBLE);
                mText.setVisibility(View.GONE);
                mButton.setVisibility(View.GONE);
            } else {
                mProgress.setVisibility(View.GONE);
                mText.setVisibility(View.VISIBLE);
                mButton.setVisibility(View.VISIBLE);
            }
        });
    }

    protected void refresh() {
        Forked.forkInto(mThreads, () -> {
            try {
                showProgress(true);
                // The acknowledgement flag is read from a synchronous getUser call on this worker
                // thread.
                boolean isAck = UtilDSError.handleErrorsOrInterrupt(getContext(), () -> {
                    return mCewe.getModule(CWMXTCIService.class).getXTCI()
                            .getUser().getContent().hasAcknowledgedPaymentDatas();
                });
                // This makes the button visible, and the runnable posted next hides it again when
                // no data is acknowledged; both run in posting order on the main thread.
                showProgress(false);

                de.brilaro.android.core.concurrent.main.run(() -> {
                    if (isAck) {
                        mText.setText(R.string.my_account_delete_payment_data_info_text);
                        mButton.setVisibility(View.VISIBLE);
                    } else {
                        mText.setText(R.string.my_account_delete_payment_data_no_data_info_text);
                        mButton.setVisibility(View.GONE);
                    }
                });

            } catch (InterruptedException e) {
                // ignore
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupting the group wakes any worker blocked in await or in the request, and the
        // worker then ends quietly in its InterruptedException handler.
        mThreads.interrupt();
    }
}
