/*
 * Connects the app to SMB/CIFS shares as a source. Login runs a background loop that shows a host,
 * user and password dialog on the UI thread and blocks until a button is pressed. It then tests
 * the input through the source's DataSourceSmb DSAuthenticationServer abstraction. The loop shows
 * the dialog again, prefilled, for as long as the attempt fails with AuthenticationDenied. The
 * dialog's search button scans the device's local IPv4 subnets for SMB servers and lists them by
 * name, and picking one fills the host field. Logout calls the shared Common hook and then the
 * DSLogout abstraction.
 */
package de.brilaro.cewe.applib.core.sources;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.android.sourcemanager.BaseSource;
import de.brilaro.android.sourcemanager.BaseViewSettings;
import de.brilaro.android.sourcemanager.ContextProvider;
import de.brilaro.android.sourcemanager.ISourceManager;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.core.concurrent.SettableFuture;
import de.brilaro.core.net.UtilNetwork;
import de.brilaro.vfs.smb.ds.DataSourceSmb;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;

import std.Callable;
import std.Err;
import std.None;
import std.Result;
import std.concurrent.AsyncErr;
import std.concurrent.Exec;
import std.concurrent.Task;
import std.datasource.DSErr;
import std.datasource.DataSource;
import std.datasource.abstractions.ds.DSAuthenticationServer;
import std.datasource.abstractions.ds.DSLogout;

/**
 * SMB Source
 */
public class SourceSmb extends BaseSource<DataSourceSmb> {

    /**
     * Returned by getId to identify this source.
     */
    public final static String ID = "SourceSmb";

    public SourceSmb() {
        super("cifs", R.string.vfs_smb, R.drawable.vfs_smb);
    }

    @Override
    public int getPreferredLocation() {
        return 7;
    }

    @Override
    public Task<None> loginInternal(final ContextProvider contextProvider) {
        // The cast assumes the provider is a UIController, so any other ContextProvider throws
        // ClassCastException here, before a task exists.
        final UIController ctrl = (UIController) contextProvider;

        // The body blocks on the dialog future while the user types, so it runs on a background
        // executor and not on the thread that shows the dialog.
        return Task.create(Exec.inBackground(), new Callable<Result<None, ? extends Err<?>>>() {
                @Override
            public Result<None, ? extends Err<?>> call() {
                // Empty on the first pass so the dialog opens blank; later passes hold the
                // previous input so the user can correct it after a denial.
                String host = "";
                String user = "";
                String pwd = "";

                Result<?, ? extends Err<?>> result;
                // Repeats only when the attempt fails with AuthenticationDenied. For example, a
                // wrong password shows the dialog again with host, user and password still filled
                // in, while any other error type leaves the loop and is returned at the end.
                do {
                    ViewCifsInfos infos;

                    try {
                        // Any exception while showing the dialog or waiting for it ends the login
                        // with an error built by DSErr.auto.
                        ListenableFuture<ViewCifsInfos> f = showDialog(ctrl.getContext(), host, user, pwd);
                        infos = f.get();
                    } catch (Exception e) {
                        LoggerFactory.getLogger(getClass()).warn("failed to dialog", e);
                        return Result.err(DSErr.auto(e));
                    }

                    // A null result means the Close button was pressed, and it is reported as an
                    // Interrupted async error so the login counts as cancelled.
                    if (infos == null) {
                        return Result.err(DSErr.auto(new Err.ErrException(new AsyncErr(
                                AsyncErr.AsyncErrType.Interrupted), 0)));
                    }


                    user = infos.getUser();
                    pwd = infos.getPwd();
                    host = infos.getHost();


                    // Final copies, because the lambda below can only capture effectively final
                    // variables and host, user and pwd are reassigned on each pass.
                    final String fHost = host, fUser = user, fPwd = pwd;
                    result = getDataSource().execute(DataSource.IsolationLevel.None, transaction -> {
                        // test auth...
                        if (transaction.getAbstraction(DSAuthenticationServer.class).isOk()) {
                            // Empty fields are sent as null, so leaving user and password blank
                            // tries the host without credentials.
                            final Result<None, DSErr> res = transaction
                                    .getAbstraction(DSAuthenticationServer.class).get().updateAuthentication(fHost, fUser.isEmpty() ? null : fUser, fPwd.isEmpty() ? null
                                            : fPwd, true);
                            if (res.isOk()) {
                                return Result.none();
                            } else {
                                return Result.err(res.getErr());
                            }
                        }
                        // Without the authentication abstraction the error type is
                        // AbstractionNotAvailable, which is not AuthenticationDenied, so the loop
                        // stops instead of asking again.
                        return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
                    });
                    if (result.isOk()) {
                        return Result.none();
                    }
                } while (((DSErr) result.getErr()).getType() == DSErr.DSErrType.AuthenticationDenied);

                // Only reached with an error of a type other than AuthenticationDenied.
                return Result.err(result.getErr());
            }
        });
    }

    /**
     * The returned future completes only through the two buttons: Okay sets the form view itself
     * and Close sets null. The dialog is not cancelable, so no other way of closing it can leave
     * the caller's get() waiting.
     */
    private ListenableFuture<ViewCifsInfos> showDialog(final Context context, final String host, final
    String user, final String pwd) {
        //showDialog and askForResult
        final SettableFuture<ViewCifsInfos> f = SettableFuture.create();
        // Views are created and shown through UIProperties.postIfNeeded, while the caller waits on
        // the future from a background thread.
        UIProperties.postIfNeeded(new Runnable() {
            @Override
            public void run() {
                // Built with the previous input so a repeated dialog keeps what the user typed.
                final ViewCifsInfos viewCifsInfos = new ViewCifsInfos(context, host, user, pwd);
                Dlg.buildContent(context).setContent(viewCifsInfos).setTitle(TextRes.from(R.string.pb_cifs_dialog_title))
                        .addButton(TextRes.from(R.string.button_close), new OnClickListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                                f.set(null);
                            }
                        }).addButton(TextRes.from(R.string.button_okay), new OnClickListener() {
                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        // The view itself is handed back, and the caller reads its field text
                        // after the dialog is dismissed.
                        f.set(viewCifsInfos);
                    }
                }).setCancelable(false).create().show();
            }
        });
        return f;
    }

    /**
     * Opens a picker dialog with a spinner footer, starts the subnet scan and lets the user copy a
     * found host name into the form's host field. The scan is cancelled when the picker closes.
     */
    private void searchHosts(final Context mContext, final ViewCifsInfos infos)
            throws SocketException, ExecutionException, InterruptedException, UnknownHostException {

        // Rows are forced to full width so the list entries span the picker.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                return v;
            }
        };
        final ProgressBar pb = new ProgressBar(mContext);
        final ListView listView = new ListView(mContext);
        // The spinner sits as a footer while the scan runs and is removed when the scan future
        // completes.
        listView.addFooterView(pb);
        listView.setAdapter(adapter);
        final int width = UIProperties.dipToPix(300);
        final int height = UIProperties.dipToPix(200);

        final FrameLayout layout = new FrameLayout(mContext);
        layout.setMinimumWidth(UIProperties.dipToPix(300));
        layout.setMinimumHeight(UIProperties.dipToPix(200));
        layout.addView(listView, new FrameLayout.LayoutParams(width, height));

        final Dialog dialog = Dlg.buildContent(mContext).setTitle(R.string.pb_cifs_dialog_search_hosts).setContent
                (layout).addButtonCancel(new OnClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        }).setCancelable(false).create().show();
        // The footer was added without data, so tapping the spinner gives a null item, which is
        // ignored.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final String item = (String) parent.getItemAtPosition(position);
            if (item == null) {
                return;
            }
            infos.setHost(item);
            dialog.dismiss();
        });

        // The adapter is passed in so each probe can show its host name as soon as it is found,
        // before the whole scan ends.
        final ListenableFuture<List<String>> future = getHostAddress(adapter);

        future.addCallback(new PostFutureCallback<List<String>>() {
            @Override
            protected void onCompleted(List<String> s) {
                listView.removeFooterView(pb);
                if (s.size() == 0) {
                    listView.setOnItemClickListener(null);
                    adapter.add(mContext.getString(R.string.pb_cifs_dialog_no_hosts));
                }
            }
        });
        dialog.setOnDismissListener(new Dialog.ListenerOnDismiss() {
            @Override
            public void onDismiss(Dialog dialog, boolean user) {
                // Dismissing by Cancel or by picking a host cancels the scan future, so probes are
                // not left waiting to post into a closed dialog.
                future.cancel(true);
            }
        });
    }

    /**
     * this method runs in background
     */
    private ListenableFuture<List<String>> getHostAddress(final ArrayAdapter<String> adapter)
            throws ExecutionException, SocketException {
        return GCD.submit("", () -> {
            ExecutorService exec = Executors.newFixedThreadPool(64);

            List<String> ipAddresses = UtilNetwork.getIPAddresses(true);

            final ArrayList<Future<ArrayList<String>>> tasks = new ArrayList<>();
            for (String s : ipAddresses) {
                if (s.contains(":")) {
                    continue;
                }
                int pos = s.lastIndexOf('.');
                String prefix = s.substring(0, pos);

                for (int octet = 1; octet < 255; octet++) {
                    final String host = prefix + "." + octet;

                    tasks.add(exec.submit((java.util.concurrent.Callable<ArrayList<String>>) () -> {
                        // Each probe uses its own new DataSourceSmb, separate from this source's
                        // data source, and tries the host with null user and password.
                        final Result<Boolean, ? extends Err<?>> result = new DataSourceSmb().execute(DataSource.IsolationLevel.None, transaction -> {
                            // test auth...
                            if (transaction.getAbstraction(DSAuthenticationServer.class).isOk()) {
                                final Result<None, DSErr> res = transaction
                                        .getAbstraction(DSAuthenticationServer.class).get().updateAuthentication(host, null, null,
                                                true);
                                if (res.isOk()) {
                                    return Result.ok(true);
                                } else {
                                    return Result.err(res.getErr());
                                }
                            }
                            return Result.err(new DSErr(DSErr.DSErrType.AbstractionNotAvailable, "Authentication-Method not implemented!"));
                        });


                        // A denial still proves an SMB server answered, so AuthenticationDenied
                        // counts as a found host just like success, while any other error counts
                        // as no host.
                        if (result.isOk() || ((DSErr) result.getErr()).getType() == DSErr.DSErrType.AuthenticationDenied) {
                            ArrayList<String> arrayList = new ArrayList<>(1);
                            arrayList.add("smb://" + host + "/");

                            // The name lookup blocks, so it runs on the pool thread, and the
                            // result is posted to the main looper because the adapter feeds a
                            // visible ListView.
                            final List<String> res = getHostname(arrayList);
                            Handler h = new Handler(Looper.getMainLooper());
                            h.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.addAll(res);
                                }
                            });
                            return arrayList;
                        } else {
                            return new ArrayList<>(0);
                        }
                    }));
                }
            }
            List<String> results = new ArrayList<>();
            // Results are collected in submission order, and each get() waits for that probe to
            // finish.
            for (Future<ArrayList<String>> future : tasks) {
                try {
                    Log.d("cifs", "### cifs: get result ");
                    results.addAll(future.get());
                } catch (InterruptedException e) {
                    Log.d("cifs", "### cifs: InterruptedException!");
                    e.printStackTrace();
                    for (Future<ArrayList<String>> f : tasks) {
                        f.cancel(true);
                    }
                    break;
                }
            }
            // shutdown lets the pool threads end once their work is done; it does not wait for
            // them.
            exec.shutdown();
            Log.d("cifs", "### cifs: shutdown ");
            return results;
        });
    }

    private List<String> getHostname(ArrayList<String> ips) {
        List<String> hosts = new ArrayList<>(ips.size());
        for (String s : ips) {

            String host = s.substring(s.indexOf("smb://") + 6, s.lastIndexOf("/"));
            InetAddress address;
            try {
                address = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
                continue;
            }
            hosts.add(address.getHostName());
        }
        return hosts;
    }

    @Override
    public View getSettingsView(ContextProvider contextProvider, ISourceManager.SettingsOwner settingsOwner) {
        return new BaseViewSettings(contextProvider, this, settingsOwner);
    }


    @Override
    public Task<None> logoutInternal(ContextProvider contextProvider) {
        // The shared logout hook runs before the disconnect is started.
        Common.onSourceLogout(contextProvider, getDataSource());

        // disconnect
        return Task.create(getDataSource().execute(DataSource.IsolationLevel.None, t -> {
            // The logout runs only when the DSLogout abstraction is available, and any error is
            // logged by logErr.
            return t.getAbstraction(DSLogout.class).ifOk(dsLogout -> dsLogout.logout());
        }).logErr());
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    protected DataSourceSmb createDataSource() {
        // Returns a new instance on each call.
        return new DataSourceSmb();
    }

    @Override
    public boolean isOnlineSource() {
        return true;
    }

    @Override
    public boolean hasMetaDataAPI() {
        return false;
    }

    /**
     * A three-row form: host with a search button, user, and password. The getters read the
     * current field text, so they return whatever is typed at the moment they are called.
     */
    class ViewCifsInfos extends TableLayout {
        private EditText mEtHost;
        private EditText mEtUser;
        private EditText mEtPwd;

        public ViewCifsInfos(final Context context, final String host, final String user, final String pwd) {
            super(context);

            final int p = UIProperties.GetPadding();
            setPadding(p, p, p, p);


            setOrientation(VERTICAL);
            setMinimumWidth(UIProperties.dipToPix(350));
            TableRow row = new TableRow(context);
            final TextView textView = new TextView(context);
            textView.setText(R.string.pb_cifs_dialog_host);
            row.addView(textView, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            mEtHost = new EditText(context, null, R.attr.editTextStyle);
            mEtHost.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
            mEtHost.setText(host);
            row.addView(mEtHost, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT
                    , 1));
            ImageButton imageButton = new ImageButton(context);
            imageButton.setImageResource(R.drawable.global_ic_action_search);
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The picker is bound to this form so a chosen host is written into
                        // mEtHost. The checked exceptions are only printed, and the form stays
                        // open.
                        searchHosts(context, ViewCifsInfos.this);
                    } catch (SocketException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {

                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            });
            row.addView(imageButton, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams
                    .WRAP_CONTENT));
            addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams
                    .WRAP_CONTENT));

            row = new TableRow(context);
            final TextView tvUser = new TextView(context);
            tvUser.setText(R.string.pb_cifs_dialog_user);
            row.addView(tvUser, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            mEtUser = new EditText(context);
            mEtUser.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
            mEtUser.setText(user);
            row.addView(mEtUser, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT
                    , 1));
            addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams
                    .WRAP_CONTENT));

            row = new TableRow(context);
            final TextView tvPwd = new TextView(context);
            tvPwd.setText(R.string.pb_cifs_dialog_pwd);
            row.addView(tvPwd, new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));

            mEtPwd = new EditText(context);
            // The password variation masks the typed characters.
            mEtPwd.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            mEtPwd.setText(pwd);
            row.addView(mEtPwd, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT
                    , 1));
            addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams
                    .WRAP_CONTENT));
        }

        /**
         * Called when the user picks an entry in the host search picker.
         */
        public void setHost(String host) {
            mEtHost.setText(host);
        }

        public String getHost() {
            return mEtHost.getText().toString();
        }

        public String getUser() {
            return mEtUser.getText().toString();
        }

        public String getPwd() {
            return mEtPwd.getText().toString();
        }
    }
}
