/*
 * Opens a store picker for instant prints. Connectivity is checked on a background thread, then,
 * on the main thread, either the location finder with a printer query or a fullscreen offline view
 * with a reload button is shown. For each store picked in the finder, an extra view is built off
 * the main thread, listing the store's supported prints with prices or a message instead. The
 * action button hands the store to OnSelection. The isGoingToPhotoselection lock is shared by all
 * paths: once a selection takes it, later selections, reload-triggered map openings and extra-view
 * loading are skipped. Cancel paths run the onCancel Runnable.
 */
package de.brilaro.cewe.applib.print.ui.task.store_picker;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.dialog.UtilDialog;
import de.brilaro.cewe.applib.core.ui.task.locfinder.AbsExtraBottomView;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationFinderFactory;
import de.brilaro.cewe.applib.core.ui.task.locfinder.LocationQuery;
import de.brilaro.cewe.applib.print.R;
import de.brilaro.cewe.applib.print.util.UtilPrintTypes;
import de.brilaro.cewe.resources.ArticleProvider;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIException;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.Article;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.concurrent.Forked;
import de.brilaro.dsError.UtilDSError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.LoggerFactory;

import std.annotations.NotInMain;
import std.concurrent.FlatLock;

public class LocationFinderDialog
{
    /**
     * Receives the store chosen with the finder's action button.
     */
    public interface OnSelection
    {
        public void onSelection(StoreLocation loc);
    }

    /**
     * Assigned only in initMapView, so these stay null until the finder is shown.
     */
    XTCIService                          mXtciService;
    ArticleProvider                      mArticleProvider;
    Context mContext;
    /**
     * Taken by the select button and never released in this class, so only the first selection
     * reaches OnSelection.
     */
    FlatLock                             isGoingToPhotoselection = new FlatLock();
    Runnable                             mOnCancel;
    OnSelection                          mOnSelection;

    /**
     * Shows a location finder dialog, or an offline view if no internet connection is available.
     */
    public LocationFinderDialog(Context context, OnSelection onSelection, Runnable onCancel)
    {
        mContext = context;
        mOnCancel = onCancel;
        mOnSelection = onSelection;
        // The check starts right away, and the dialog appears only after it completes.
        init();
    }

    public Context getContext()
    {
        return mContext;
    }

    public Resources getResources()
    {
        return mContext.getResources();
    }

    public void init()
    {
        // handle missing / no internet connection gracefully

        final UIController controller = UIController.getInstance(getContext());

        // The network check is marked NotInMain, so it runs forked; its result is handed back
        // through main.run to build the views.
        Forked.fork(() ->
        {
            boolean online = connectToInternet();

            main.run(() ->
            {
                if (online)
                {
                    initMapView(controller);
                }
                else
                {
                    initOfflineView(controller);
                }
            });

        });
    }

    private void initOfflineView(UIController controller)
    {
        ViewInstantPrintOffline view = new ViewInstantPrintOffline(getContext());

        final Dialog dialog;
        // Auto-dismiss is off, so the offline dialog stays until a reload finds a connection or
        // back is pressed.
        dialog = UtilDialog.createFullscreen(controller, view,
                getResources().getString(R.string.st_tile_photos_instant_btn_search)).setAutoDismiss(false)
                .setBackButtonListener((dlg) -> controller.postIn(10, () ->
                {
                    dlg.dismiss();
                    mOnCancel.run();
                })).create().show();

        view.setReloadClickListener(v ->
        {
            // Shows the reload animation and disables the button while the forked check runs.
            view.startReloading();

            Forked.fork(() ->
            {
                final boolean online = connectToInternet();

                main.run(() ->
                {
                    view.stopReloading();

                    // The map is opened only if the device is now online and no store has been
                    // selected yet. Otherwise the offline view simply stays.
                    if (online && !isGoingToPhotoselection.isLocked())
                    {
                        // The dismiss is posted, while the map is opened immediately afterwards.
                        controller.postIn(10, () -> dialog.dismiss());
                        initMapView(controller);
                    }
                });
            });
        });
    }

    private void initMapView(UIController controller)
    {
        // Both fields must be set before createExtraBottomView, which passes mXtciService to the
        // view's constructor.
        mXtciService = controller.getCEWE().getModule(CWMXTCIService.class).getXTCI();
        mArticleProvider = controller.getCEWE().getModule(CWMResources.class).getFactory().getArticleProvider();

        LocationFinderFactory factory = LocationFinderFactory.getInstance();

        final AbsExtraBottomView extraViewFactory = createExtraBottomView(controller, factory);

        factory.showDialog(controller, true,
                su -> su.search(LocationQuery.queryPrinters(controller.getCEWE().getModule(CWMXTCIService.class).getConfigurationAbstraction())),
                (result, canceled) ->
                {
                    // Only cancellation is handled here; a store reaches OnSelection through the
                    // action button instead.
                    if (canceled)
                    {
                        mOnCancel.run();
                    }
                }, R.string.locfinder_sizes_prices, R.string.st_tile_photos_instant_btn_search, extraViewFactory);
    }

    @NonNull
    private AbsExtraBottomView createExtraBottomView(UIController controller, LocationFinderFactory factory)
    {
        return new AbsExtraBottomView(controller, mXtciService)
        {

            @Override
            public ExtraViewButtonClickListener getButtonClickListener()
            {
                return (view, selectedStore) ->
                {
                    // tryLock means repeated taps call closeDialog and onSelection only once.
                    if (isGoingToPhotoselection.tryLock())
                    {
                        factory.closeDialog();
                        mOnSelection.onSelection(selectedStore);
                    }
                };
            }

            @Override
            public String getButtonText()
            {
                return getContext().getString(
                        R.string.st_tile_photos_instant_btn_select);
            }

            @Override
            public boolean showCloseButton()
            {
                return getContext().getResources()
                        .getBoolean(R.bool.filial_finder_show_close_button);
            }

            @Override
            @NotInMain
            protected View getExtraStoreView(StoreLocation location, XTCIService mXtciService)
                    throws InterruptedException
            {

                // Runs on the main thread and waits, so the button is disabled and the keyboard is
                // closed before loading starts. The button is enabled again only when prices are
                // found.
                main.runNow(() ->
                {
                    setActionButtonEnabled(false);
                    UtilsAndroid.closeKeyboard(controller.getContext(), getWindowToken());
                });

                // With no location, or after a selection has been made, the "no prices" view is
                // returned without fetching anything.
                if (location == null || isGoingToPhotoselection.isLocked())
                {
                    LoggerFactory.getLogger(getClass()).error("Store location == null?? ");
                    return getNoPricesView();
                }

                final AtomicReference<View> viewReference = new AtomicReference<>();

                try
                {
                    // An XTCIException escaping handleErrors is caught below and shown as the
                    // generic no-internet message.
                    UtilDSError.handleErrors(getContext(), () ->
                    {
                        // prepare data
                        List<Article> data = UtilPrintTypes.getSupportedDfmPrintArticles(getContext(), location);

                        // The view is built on the main thread, and viewReference carries it back
                        // to this background thread for the return.
                        main.ran(() ->
                        {
                            if (data.isEmpty())
                            {
                                viewReference.set(getNoPricesView());
                            }
                            else
                            {
                                setActionButtonEnabled(true);
                                viewReference.set(getPriceView(data, controller));
                            }
                        });
                    });
                }
                catch (XTCIException e)
                {
                    LoggerFactory.getLogger(getClass())
                            .error("Could not get prices for store " + location.getCustomerId().getValue(), e);
                    viewReference.set(getNoPricesView((Integer) R.string.error_nointernet_generic));
                }

                return viewReference.get();
            }

            @Override
            protected boolean hasExtraView()
            {
                return true;
            }
        };
    }

    /**
     * @return True iff device has an internet connection.
     */
    @NotInMain
    private boolean connectToInternet()
    {
        // Connect timeout in milliseconds; no read timeout is set.
        final int TIMEOUT_DEFAULT = 1500;

        boolean reachable = false;
        HttpURLConnection con = null;

        try
        {
            URL url = new URL("http://www.google.com");
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("User-Agent", "Test");
            con.setRequestProperty("Connection", "close");
            con.setConnectTimeout(TIMEOUT_DEFAULT);
            con.connect();
            int responseCode = con.getResponseCode();
            // Only HTTP 200 counts as online. Any other status, or an IOException, leaves
            // reachable false.
            reachable = (responseCode == HttpURLConnection.HTTP_OK);
        }
        catch (IOException e)
        {
            // ignore
        }
        finally
        {
            if (con != null)
            {
                // The connection is released in both the success and failure paths.
                con.disconnect();
            }
        }

        return reachable;
    }

    private View getPriceView(List<Article> data, UIController controller)
    {
        return new ViewInstantPrintCosts(controller.getContext(), data, mArticleProvider);
    }

    /**
     * Returns a {@link TextView} with the "no prices" message.
     *
     * @return View that can be displayed.
     */
    private View getNoPricesView()
    {
        // A null id selects the default "no prices" text.
        return getNoPricesView(null);
    }

    /**
     * Returns a {@link TextView} with the given resource Id. A null id represents a fallback to
     * the "no prices" message.
     *
     * @return View that can be displayed.
     */
    private View getNoPricesView(@Nullable Integer optionalTextResId)
    {
        final int padding = UIProperties.dipToPix(20);
        TextView noprices = new TextView(getContext());
        if (optionalTextResId == null)
        {
            noprices.setText(R.string.locfinder_filial_has_no_prices);
        }
        else
        {
            noprices.setText(optionalTextResId);
        }

        noprices.setTextAppearance(getContext(), de.brilaro.cewe.applib.core.R.style.TextAppearance_Small);
        // Opaque black, as the alpha byte is ff.
        noprices.setTextColor(0xff000000);
        noprices.setGravity(Gravity.CENTER);
        noprices.setPadding(padding, padding, padding, padding);
        return noprices;
    }
}
