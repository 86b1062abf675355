/*
 * Builds store-finder views and shows them in a fullscreen dialog that reports the chosen store
 * through a LocationDialogCallback. Every showDialog overload leads to the eight-argument version.
 * That version first runs the location-permission flow, and only when the flow ends does it build
 * the finder, the dialog and its buttons. createLocationFinder picks the map or list finder
 * depending on whether the Google Maps system library is present, and wires selection and
 * no-stores events to closeDialog and the callback. showDialog and closeDialog share mOpenDialog
 * and mContext, so closeDialog only closes a dialog opened by the same instance.
 */
package de.brilaro.cewe.applib.core.ui.task.locfinder;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.View;

import de.brilaro.android.core.app2.service.ServicePermissions;
import de.brilaro.android.core.geo.Locatiety;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.Dlg;
import de.brilaro.android.core.ui.dialogs.fullscreendialog.FullscreenDialogBuilder;
import de.brilaro.android.core.utils.UtilsAndroid;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.xtci.CWCXTCIService;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.cewe.xtci.XTCIClientData;
import de.brilaro.cewe.xtci.XTCIService;
import de.brilaro.cewe.xtci.model.PricelistResponse;
import de.brilaro.cewe.xtci.model.StoreLocation;
import de.brilaro.core.collections.TypedMap;

import java.util.Locale;

import javax.annotation.Nullable;

import std.Lang;
import std.None;
import std.Optional;
import std.Procedure;
import std.Result;
import std.concurrent.Exec;
import std.concurrent.Task;

public final class LocationFinderFactory
{
    /**
     * Set when a dialog is shown; closeDialog uses it to find the content view whose keyboard it
     * closes.
     */
    private Context mContext;
    private boolean mRestrictToPartnerCountry;
    /**
     * The dialog last shown by this instance; closeDialog dismisses it and sets it back to null.
     */
    @Nullable Dialog mOpenDialog;

    private LocationFinderFactory()
    {
    }

    /**
     * Returns a new instance on every call, so dialog state is kept per caller and not shared
     * between callers.
     */
    public static LocationFinderFactory getInstance()
    {
        return new LocationFinderFactory();
    }

    private LocationFinder create(Context context,
                                  Locale locale,
                                  int textResForSelection,
                                  AbsExtraBottomView extraBottomView,
                                  boolean restrict,
                                  Runnable onNoStoresFoundCallback)
    {
        // When the Google Maps system library is present, a map finder is built; otherwise a list
        // finder is built.
        if (isGoogleMapsSupported(context))
        {
            BuilderLocationFinderGoogleMap builder = new BuilderLocationFinderGoogleMap(context);

            builder.setLocale(locale);
            builder.setTextResForSelection(textResForSelection);
            builder.setExtraBottomView(extraBottomView);
            builder.setRestrictToPartnerCountry(restrict);
            builder.setOnNoStoresFoundCallback(onNoStoresFoundCallback);

            return builder.create();
        }
        else
        {
            // The list builder gets neither the locale nor the restrict flag, so its locale stays
            // null and the restriction is not applied.
            BuilderLocationFinderSimpleList builder = new BuilderLocationFinderSimpleList(context);
            builder.setTextResForSelection(textResForSelection);
            builder.setExtraBottomView(extraBottomView);
            builder.setOnNoStoresFoundCallback(onNoStoresFoundCallback);

            return builder.create();
        }
    }

    /**
     * Show Dialog with a Store fInder
     *
     * @param controller          the UIController for the dialog
     * @param restrict            the search is restricted to the country of the current active
     *                            PartnerConfig
     * @param resultReceiver      a procedure that apply our LocationFInder Object
     * @param dialogCallBack      the Dialog close Callback this method add a "Select_Shop"
     *                            Button with the string "R.string.locfinder_select_shop"
     */
    public void showDialogSelectStore(UIController controller,
                                      boolean restrict,
                                      Procedure<LocationFinder> resultReceiver,
                                      @Nullable LocationDialogCallback dialogCallBack)
    {
        // The select-shop string becomes the button label, and the choose-store string becomes the
        // dialog title.
        showDialog(controller, restrict, R.string.locfinder_select_shop, R.string.cart_btn_choose_store,
                   resultReceiver, dialogCallBack);
    }

    /**
     * Show Dialog with a Store finder
     *
     * @param controller          the UIController for the dialog
     * @param restrict            the search is restricted to the country of the current active
     *                            PartnerConfig
     * @param positiveButtonResID the positive Button String c
     * @param titleResId          the Dialog title String
     * @param dialogCallBack      the Dialog close Callback this method add a "Select_Shop"
     *                            Button with the string "R.string.locfinder_select_shop"
     * @param resultReceiver      a procedure that apply our LocationFInder Object
     */
    public void showDialog(UIController controller,
                           boolean restrict,
                           int positiveButtonResID,
                           int titleResId,
                           Procedure<LocationFinder> resultReceiver,
                           @Nullable LocationDialogCallback dialogCallBack)
    {
        // Uses the default bottom view, whose button shows positiveButtonResID and reports through
        // dialogCallBack; singleOkButton is false.
        showDialog(controller, restrict, resultReceiver, dialogCallBack, positiveButtonResID, titleResId,
                   createDefaultExtraBottomView(controller, positiveButtonResID, dialogCallBack), false);
    }

    /**
     * Show Dialog with a Store finder
     *
     * @param controller          the UIController for the dialog
     * @param restrict            the search is restricted to the country of the current active
     *                            PartnerConfig
     * @param positiveButtonResID the positive Button String c
     * @param titleResId          the Dialog title String
     * @param dialogCallBack      the Dialog close Callback this method add a "Select_Shop"
     *                            Button with the string "R.string.locfinder_select_shop"
     * @param resultReceiver      a procedure that apply our LocationFInder Object
     */
    public void showDialog(UIController controller,
                           boolean restrict,
                           int positiveButtonResID,
                           int titleResId,
                           Procedure<LocationFinder> resultReceiver,
                           @Nullable LocationDialogCallback dialogCallBack,
                           boolean singleOkButton)
    {
        // Same as the previous overload, but passes singleOkButton through.
        showDialog(controller, restrict, resultReceiver, dialogCallBack, positiveButtonResID, titleResId,
                   createDefaultExtraBottomView(controller, positiveButtonResID, dialogCallBack), singleOkButton);
    }

    /**
     * Show Dialog with a Store finder BUT with your custom BottomView
     *
     * @param controller          the UIController for the dialog
     * @param restrict            the search is restricted to the country of the current active
     *                            PartnerConfig
     * @param extraBottomView     the Extra Button view which you want to show in the Dialog
     * @param dialogCallBack      the Dialog close Callback this method add a "Select_Shop"
     *                            Button with the string "R.string.locfinder_select_shop"
     * @param resultReceiver      a procedure that apply our LocationFInder Object
     */
    public void showDialog(UIController controller,
                           boolean restrict,
                           Procedure<LocationFinder> resultReceiver,
                           @Nullable LocationDialogCallback dialogCallBack,
                           int positiveButtonResID,
                           int titleResId,
                           AbsExtraBottomView extraBottomView)
    {
        // Uses the caller's bottom view as given, with no separate apply button.
        showDialog(controller, restrict, resultReceiver, dialogCallBack, positiveButtonResID, titleResId,
                   extraBottomView, false);
    }

    /**
     * allows a default implementation of an ExtraBottomView as used in locfinder APIs when
     * getExtraBottomView is null
     */
    @NonNull
    private AbsExtraBottomView createDefaultExtraBottomView(UIController controller,
                                                            int buttonTitle,
                                                            @Nullable LocationDialogCallback dialogCallBack)
    {
        // The view is built with the XTCI instance that the controller's CWMXTCIService module
        // provides.
        return new AbsExtraBottomView(controller, controller.getCEWE()
                                                            .getModule(CWMXTCIService.class)
                                                            .getXTCI())
        {

            @Override
            public ExtraViewButtonClickListener getButtonClickListener()
            {
                // A click closes this factory's dialog and then reports the store with cancelled
                // false; a null store is reported as none.
                return (clickedView, store) ->
                {
                    closeDialog();
                    if (dialogCallBack != null)
                    {
                        dialogCallBack.onClosed(store == null ? Optional.none() : Optional.some(store), false);
                    }
                };
            }

            @Override
            public String getButtonText()
            {
                return controller.getContext().getString(buttonTitle);
            }

            @Override
            public boolean showCloseButton()
            {
                // Whether a close button appears comes from a boolean resource.
                return this.getContext().getResources().getBoolean(R.bool.filial_finder_show_close_button);
            }

            @Override
            protected View getExtraStoreView(StoreLocation store, XTCIService xtci) throws InterruptedException
            {
                // Together with hasExtraView returning false, this means the default view never
                // shows a per-store detail view.
                return null;
            }

            @Override
            protected boolean hasExtraView()
            {
                return false;
            }
        };
    }

    public void showDialog(UIController controller,
                           boolean restrict,
                           Procedure<LocationFinder> resultReceiver,
                           @Nullable LocationDialogCallback dialogCallBack,
                           int positiveButtonResID,
                           int titleResId,
                           AbsExtraBottomView extraBottomView,
                           boolean singleOkButton)
    {
        // The body runs only once the permission flow ends. requestGPSPermission calls it on
        // grant, on refusal and after the location-settings hint, so the dialog opens even without
        // location access.
        requestGPSPermission(controller, () ->
        {
            final LocationFinder projectChooser = createLocationFinder(controller,
                                                                       positiveButtonResID,
                                                                       extraBottomView,
                                                                       restrict,
                                                                       dialogCallBack);

            // The finder's own view becomes the dialog content, and titleResId becomes the dialog
            // title.
            FullscreenDialogBuilder dbuilder =
                    FullscreenDialogBuilder.buildAlwaysFullscreenDialog(controller,
                                                                        controller.getContext().getString(titleResId),
                                                                        projectChooser.getView(), 0, null);


            dbuilder.setNoPaddings();
            dbuilder.setFullScreenModeToWrapContent(false);
            dbuilder.setCancelable(true);
            // With auto-dismiss off, button clicks leave the dialog open; closing goes through
            // closeDialog.
            dbuilder.setAutoDismiss(false);

            // The apply button is added only when a callback exists. It reports the current
            // selection with cancelled false and does not itself call closeDialog.
            if (singleOkButton && dialogCallBack != null)
            {
                dbuilder.setTextOk(R.string.button_apply);
                dbuilder.setNextButtonListener(new de.brilaro.android.core.ui.dialogs.OnClickListener()
                {
                    @Override
                    public void onClick(Dialog dialog)
                    {
                        Optional<StoreLocation> locationOptional = projectChooser.getSelectedStore();
                        dialogCallBack.onClosed(locationOptional, false);
                    }
                });
            }

            // A back press is handled in order: an open extra view is closed first, otherwise an
            // open keyboard is closed. Only when neither was open is the dialog closed and the
            // current selection reported with cancelled true.
            dbuilder.setBackButtonListener(dialog ->
                                          {
                                              if (!projectChooser.closeExtraView())
                                              {
                                                  if (!UtilsAndroid.closeKeyboard(controller.getContext(),
                                                                                  controller.getContentView()
                                                                                            .getWindowToken()))
                                                  {
                                                      closeDialog();
                                                      if (dialogCallBack != null)
                                                      {
                                                          dialogCallBack.onClosed(projectChooser.getSelectedStore(),
                                                                                  true);
                                                      }
                                                  }
                                              }
                                          }
                                         );

            // Whichever path closes the dialog, dismissal calls destroy on the finder, which for
            // the list finder does nothing.
            dbuilder.setOnDismissListener(new Dialog.ListenerOnDismiss()
            {
                @Override
                public void onDismiss(Dialog dialog, boolean cancelled)
                {
                    projectChooser.destroy();
                }
            });
            // mOpenDialog is set before resultReceiver runs, so selection callbacks fired later
            // can close the dialog through closeDialog.
            mOpenDialog = dbuilder.create().show();
            mContext = controller.getContext();
            mOpenDialog.show();
            // The caller gets the finder only after the dialog is showing, for example to start a
            // search on it.
            resultReceiver.apply(projectChooser);
        });
    }

    /**
     * Requests fine location and runs onAvailable on the main thread once the request is settled,
     * whether it succeeded or failed.
     */
    private void requestGPSPermission(UIController controller,
                                      Runnable onAvailable)
    {
        final ServicePermissions<?> permissions = controller.getServicePermissions();
        final CWMXTCIService xtciService = controller.getCEWE().getModule(CWMXTCIService.class);
        xtciService.getConfigurationAbstraction();

        // The rationale dialog explains why location is needed; dismissing it sets destination to
        // an empty result, which lets the pending request go on.
        permissions.request(ServicePermissions.Feature.AccessFineLocation,
                            new ServicePermissions.ShowRationaleForFeature()
                            {
                                @Override
                                public boolean show(ServicePermissions.Feature feature,
                                                    Task.SettableTask<None> destination)
                                {
                                    Dlg.buildMessage(permissions.getActivity())
                                       .setMessage(R.string.locfinder_info_location_permission)
                                       .addButton(R.string.button_okay, dialog -> dialog.dismiss())
                                       .setOnDismissListener((dialog, cancelled) -> destination.set(Result.none()))
                                       .create()
                                       .show();
                                    // Returns true only when the feature is fine location, which
                                    // is the only feature requested here.
                                    return feature.getPermissionId()
                                                  .equals(ServicePermissions.Feature.AccessFineLocation.getPermissionId());
                                }
                            }, false)
                   .whenDone(Exec.inMain(), res ->
                   {
                       // With permission granted, a precise position also needs the system
                       // location service; if it is off, a hint dialog offers the map or the
                       // location settings.
                       if (res.isOk())
                       {
                           // check if gps is enabled -> needed to get precise current position

                           if (!Locatiety.isLocationServiceAvailable(permissions.getActivity()))
                           {
                               // onAvailable runs from this dialog's dismiss listener, so the
                               // finder opens only after the hint is closed.
                               Dlg.buildMessage(permissions.getActivity())
                                  .setTitle(R.string.dlg_loc_title)
                                  .setMessage(R.string.dlg_loc_msg)
                                  .addButton(R.string.dlg_loc_btn_gotomap, dialog -> dialog.dismiss())
                                  .addButton(R.string.dlg_loc_btn_opensettings, dialog ->
                                  {
                                      // Starts the system location-settings screen from the
                                      // current activity, cast to AbsActivityCewe.
                                      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                      ((AbsActivityCewe) permissions.getActivity())
                                                                               .startActivity(intent);
                                  })
                                  .setOnDismissListener((dialog, cancelled) -> onAvailable.run())
                                  .create().show();
                           }
                           else
                           {
                               onAvailable.run();
                           }
                       }
                       else
                       {
                           // A refused or failed request is only logged, and the finder still
                           // opens without location.
                           Lang.println("cannot do locationservice {}", res.getErr());
                           onAvailable.run();
                       }
                       // The returned empty result carries nothing; the outcome reaches callers
                       // only through onAvailable.
                       return Result.none();
                   });
    }

    /**
     * Fetches a price list for a store as a Task; it is visible only inside this package.
     */
    interface PriceListCallBack
    {
        Task<PricelistResponse> getPriceListForStore(StoreLocation store);
    }

    /**
     * Flags passed on through setOptions; the map finder forwards them to its view, and the list
     * finder drops them.
     */
    public enum FinderOptions
    {
        CUSTOM_PICKER, HIDE_LISTVIEW, SHOW_CLIENT_POSITION, SHOW_LISTVIEW_AS_OVERLAY
    }

    /**
     * Receives the selected store or none. cancelled is true after a back press or when no stores
     * are found, and false after a button click or a selection.
     */
    public interface LocationDialogCallback
    {
        void onClosed(Optional<StoreLocation> locationOptional, boolean cancelled);
    }

    /**
     * Check if the GPS Permission was accepted
     *
     * @param context                  the UIController for the finder
     * @param titleResId               the text resource for the selection button
     * @param extraBottomView          the Extra Button view which you want to show in the Dialog
     * @param restrictToPartnerCountry the search is restricted to the country of the current active
     *                                 PartnerConfig
     * @param dialogCallBack           the Dialog close Callback this method add a "Select_Shop"
     *                                 Button with the string "R.string.locfinder_select_shop"
     * @param onFinderAvailableCallback a procedure that apply our LocationFInder Object
     */
    public void checkGPSPermissionAndCreateLocationFinder(final UIController context,
                                                          final int titleResId,
                                                          final AbsExtraBottomView extraBottomView,
                                                          final boolean restrictToPartnerCountry,
                                                          @Nullable final LocationDialogCallback dialogCallBack,
                                                          final Procedure<LocationFinder> onFinderAvailableCallback)
    {
        // Runs the same permission flow as showDialog but hands the finder to the caller without
        // opening a dialog; its callbacks then only close a dialog this instance opened earlier.
        requestGPSPermission(context, new Runnable()
        {
            @Override
            public void run()
            {
                final LocationFinder projectChooser = createLocationFinder(context,
                                                                           titleResId,
                                                                           extraBottomView,
                                                                           restrictToPartnerCountry,
                                                                           dialogCallBack);
                onFinderAvailableCallback.apply(projectChooser);
            }
        });
    }

    /**
     * titleResId is used as the finder's selection text. The returned finder already reports
     * selection and the no-stores case through dialogCallBack.
     */
    public LocationFinder createLocationFinder(final UIController context, final int titleResId, final AbsExtraBottomView extraBottomView, final boolean restrictToPartnerCountry, @Nullable final LocationDialogCallback dialogCallBack)
    {
        // The locale comes from XTCI client data built from the app configuration module.
        TypedMap config = context.getCEWE().getModule(CWMConfiguration.class).getConfiguration();
        CWCXTCIService extern = new CWCXTCIService(config);
        XTCIClientData data = extern.getXTCIClientData();


        // When no stores are found, the dialog is closed and the callback gets none with cancelled
        // true.
        final LocationFinder finder = create(context.getContext(), data.getLocale(), titleResId,
                                             extraBottomView, restrictToPartnerCountry, () ->
                                             {
                                                 closeDialog();
                                                 if (dialogCallBack != null)
                                                 {
                                                     dialogCallBack.onClosed(Optional.none(), true);
                                                 }
                                             });

        // On selection the dialog closes, and the callback gets finder.getSelectedStore() as read
        // at that moment, not the chosenStore argument.
        finder.setOnStoreChosenCallback(chosenStore ->
                                        {
                                            closeDialog();
                                            if (dialogCallBack != null)
                                            {
                                                dialogCallBack.onClosed(finder.getSelectedStore(), false);
                                            }
                                        }
                                       );
        return finder;
    }

    public void closeDialog()
    {
        // Does nothing when no dialog is open, so repeated calls have no effect.
        if (mOpenDialog != null)
        {
            // Uses the context saved by showDialog to find the content view and close the keyboard
            // before the dialog is dismissed.
            UtilsAndroid.closeKeyboard(mContext, UIController.getInstance(mContext).getContentView().getWindowToken());
            mOpenDialog.dismiss();
            mOpenDialog = null;
        }
    }

    private boolean isGoogleMapsSupported(Context context)
    {
        // The library list can be null; that case and a list without "com.google.android.maps"
        // both give false.
        String[] libraries = context.getPackageManager().getSystemSharedLibraryNames();
        if (libraries != null)
        {
            for (String lib : libraries)
            {
                if ("com.google.android.maps".equals(lib))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
