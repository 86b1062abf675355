/*
 * A login form for the photo cloud that the cloud source can drive through
 * SourceCWCloud.IViewCMPLogin, reading and setting the e-mail and password and replacing the
 * buttons' listeners. Each button calls its listener if one is set. Otherwise the login and
 * register buttons call login, which works on a forked thread. It looks up the "cwcloud" data
 * source, shows the registration dialog on the main thread when asked to register and waits for
 * its answer, then logs in through SourceCWCloud.loginAndHandleError. onLogin runs on the main
 * thread after a successful login.
 */
package de.brilaro.cewe.applib.core.ui.task.workspace;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.ds.cmp.DataSourceCeweMyPhotos;

import java.util.concurrent.ExecutionException;

import std.Optional;
import std.Result;
import std.datasource.DSErr;
import std.datasource.DataSource;

/**
 * The login form of the photo cloud: e-mail, password, and buttons to log in, to register and to
 * reset the password. Without their listeners, the login button logs in and the register button
 * registers and logs in, then onLogin() is called.
 */
public class ViewCmpLogin extends LinearLayout implements SourceCWCloud.IViewCMPLogin {

    private final EditText mUser;
    private final EditText mPwd;
    private View.OnClickListener mLoginListener;
    private View.OnClickListener mRegisterListener;
    private View.OnClickListener mRequestPasswordListener;
    /**
     * The session is only stored and returned here, for the cloud source that sets it.
     */
    private CMPSession mUploadOnlySession;

    public ViewCmpLogin(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = UIProperties.GetPadding();
        // Three paddings on the left, top and right, and one at the bottom.
        setPadding(3 * padding, 3 * padding, 3 * padding, padding);
        mUser = new EditText(context);
        mUser.setHint(R.string.form_register_entermail);
        mUser.setSingleLine(true);
        // An e-mail text field; the password field below uses the password variation, which hides
        // what is typed.
        mUser.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addView(mUser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPwd = new EditText(context);
        mPwd.setHint(R.string.checkout_login_password);
        mPwd.setSingleLine(true);
        mPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        addView(mPwd, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addButton(R.string.login, v -> {
            if (mLoginListener != null) {
                mLoginListener.onClick(v);
            } else {
                login(false);
            }
        });
        addButton(R.string.checkout_cmp_register, v -> {
            if (mRegisterListener != null) {
                mRegisterListener.onClick(v);
            } else {
                login(true);
            }
        });
        // Without a listener, the forgot-password button does nothing.
        addButton(R.string.checkout_cmp_forgot_password, v -> {
            if (mRequestPasswordListener != null) {
                mRequestPasswordListener.onClick(v);
            }
        });
    }

    private void addButton(int text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Logs in to the photo cloud with the e-mail and password of the form, or first registers them
     * (the registration form opens with them); {@link #onLogin()} follows a successful login.
     */
    private void login(boolean register) {
        // The controller, the options and the creator are made on the calling thread before the
        // fork, and the dialogs in the forked part use them.
        UIController controller = UIController.getInstance(getContext());
        SourceCWCloud.AuthOptions options = new SourceCWCloud.AuthOptions();
        SourceCWCloud.CmpLoginCreator creator = SourceCWCloud.getProjectListCmpLogin(controller, this, options);
        Forked.fork(() -> {
            // Without the cloud data source, the forked thread ends quietly and onLogin is not
            // called.
            Optional<DataSource> cloud = SourceManager.getDSP().getDataSource("cwcloud");
            if (!cloud.isPresent()) {
                return;
            }
            DataSourceCeweMyPhotos ds = (DataSourceCeweMyPhotos) cloud.get();
            Result<CMPSession, DSErr> result;
            SourceCWCloud.IViewCMPLogin login = this;
            if (register) {
                SettableFuture<SourceCWCloud.IViewCMPLogin> registered = SettableFuture.create();
                // The dialog is shown on the main thread while this thread waits in
                // registered.get() until the dialog completes the future with the login view to
                // use.
                main.run(() -> SourceCWCloud.showRegisterDialog(controller, registered, getUser(), getPwd(), creator, options));
                try {
                    login = registered.get();
                } catch (InterruptedException | ExecutionException e) {
                    // An interrupted or failed wait leaves login null, which becomes an
                    // AuthenticationDenied error, so onLogin is not called.
                    login = null;
                }
            }
            // a failed login shows the form again (its message first), which answers on its login button
            result = login == null ? Result.err(new DSErr(DSErr.DSErrType.AuthenticationDenied))
                    : SourceCWCloud.loginAndHandleError(controller, ds, login, creator, options);
            // Only a successful result leads to onLogin; an error has already been handled by
            // loginAndHandleError.
            if (result.isOk()) {
                main.run(this::onLogin);
            }
        });
    }

    /**
     * Called once the login button (while no login listener is set) logged in.
     */
    protected void onLogin() {
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public CMPSession getUploadOnlySession() {
        return mUploadOnlySession;
    }

    @Override
    public void setUploadOnlySession(CMPSession session) {
        mUploadOnlySession = session;
    }

    @Override
    public String getUser() {
        // The e-mail is trimmed, but the password below is returned as typed, so its spaces count.
        return mUser.getText().toString().trim();
    }

    @Override
    public void setUser(String user) {
        // A null value empties the field.
        mUser.setText(user == null ? "" : user);
    }

    @Override
    public String getPwd() {
        return mPwd.getText().toString();
    }

    @Override
    public void setPwd(String pwd) {
        mPwd.setText(pwd == null ? "" : pwd);
    }

    @Override
    public void setBtnLoginClickListener(View.OnClickListener listener) {
        mLoginListener = listener;
    }

    @Override
    public void setBtnRegisterClickListener(View.OnClickListener listener) {
        mRegisterListener = listener;
    }

    @Override
    public void setBtnRequestPasswordListener(View.OnClickListener listener) {
        mRequestPasswordListener = listener;
    }

    /**
     * Drops the button listeners (the login button then calls onLogin() again).
     */
    public void resetListeners() {
        // From now on, the login and register buttons run their own login and registration, and
        // the forgot-password button does nothing.
        mLoginListener = null;
        mRegisterListener = null;
        mRequestPasswordListener = null;
    }
}
