/*
 * Shows a post-order screen that offers to upload the ordered projects to the cloud, using one
 * advertisement view whose 'yes' button is filled in asynchronously. The constructor keeps the
 * purchase data so the order-success screen can be rebuilt when the user goes back. It also sets
 * the view texts and starts a background task that builds the yes-button caption and listener,
 * which are applied on the main thread. A click on 'yes' runs getUploadSession and then
 * startUpload under a waiting dialog, then moves forward to the workspace. 'No' leads back to the
 * start screen, and both the back key and the up action return to order success.
 */
package de.brilaro.cewe.applib.core.ui.task.ordersuccess;

import android.os.Environment;
import android.view.View;

import de.brilaro.android.core.ui.dialogs.WaitingDialog;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.android.core.ui.lifecycle.UIStates;
import de.brilaro.android.sourcemanager.SM;
import de.brilaro.android.sourcemanager.SourceManager;
import de.brilaro.cewe.applib.core.AbsActivityCewe;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.modules.CWMResources;
import de.brilaro.cewe.applib.core.service.projects.ServiceProjects;
import de.brilaro.cewe.applib.core.service.projects.UtilServiceProjects;
import de.brilaro.cewe.applib.core.sources.SourceCWCloud;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.task.ProjectSpecifics;
import de.brilaro.cewe.applib.core.ui.task.workspace.UIS_Workspace;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCMP;
import de.brilaro.cewe.cart.XTCIFulfillmentProcessor;
import de.brilaro.cewe.cmp2.account.session.CMPSession;
import de.brilaro.cewe.project.DTOrderInformation;
import de.brilaro.cewe.resources.CWResourcesFactory;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.log.Log;

import java.io.File;
import java.util.Map;
import java.util.Set;

import std.Result;
import std.annotations.NotInMain;
import std.concurrent.Exec;
import std.concurrent.Task;

/**
 * Displays an advertisement for uploading the ordered projects to the cloud.
 * If the user clicks the 'yes' button, the projects are uploaded and he is directed to the UIS_Workspace.
 * If the user clicks the 'no' button, he comes back to the start UIS.
 * <p/>
 */
public class UIS_Advertisement_CMP<UICtrl extends UIController<?>, Act extends AbsActivityCewe<? extends AbsApplicationCewe>>
        extends AbsUIS<UICtrl, Act>
{

    /**
     * Caption and click listener for the 'yes' button.
     */
    private class ButtonData
    {
        /**
         * String resource id that updateYesButton hands to setButtonYesText.
         */
        int                    captionId;
        /**
         * Installed as the yes-button click listener once the creating task succeeds.
         */
        View.OnClickListener listener;

        ButtonData(int captionId, View.OnClickListener listener)
        {
            this.captionId = captionId;
            this.listener = listener;
        }
    }

    /**
     * The view, that this UIS displays.
     */
    private ViewAdvertisementCMP mViewAdvertisementCMP;

    /**
     * These four values are only read by goBackToOrderSuccess, which needs them to rebuild the
     * order-success screen.
     */
    private String                      mSession;
    private String                      mOrderIdStrings;
    private XTCIFulfillmentProcessor.PurchaseResult             mPurchaseResult;
    private Map<DTOrderInformation.CWOrderInfomation, Set<String>> mOrderInformationToProjectIdsMap;

    public UIS_Advertisement_CMP(UICtrl controller, String stateDescription, XTCIFulfillmentProcessor.PurchaseResult purchaseResult,
                                 Map<DTOrderInformation.CWOrderInfomation, Set<String>> orderInformationToProjectIdsMap, String session, String orderIdStrings)
            throws SwitchingException
    {
        super(controller, stateDescription);

        mPurchaseResult = purchaseResult;
        mOrderInformationToProjectIdsMap = orderInformationToProjectIdsMap;
        mSession = session;
        mOrderIdStrings = orderIdStrings;

        // Uses the runtime class's simple name, so a subclass reports its own screen name to
        // analytics.
        controller.getCEWE().getModule(CWMAnalytics.class).getAnalytics()
                .setActiveScreen(this.getClass().getSimpleName(), controller.getActivity());

        mViewAdvertisementCMP = new ViewAdvertisementCMP(controller);
        mViewAdvertisementCMP.setTitleText(getRString(R.string.cmp_advertisement_title));
        mViewAdvertisementCMP.setDescription(getRString(R.string.cmp_advertisement_description));
        // Called before the view is added, so the yes button shows the "..." placeholder until the
        // background task completes.
        updateYesButton(orderInformationToProjectIdsMap, session);
        // The 'no' path switches Backward to the start screen without uploading anything.
        mViewAdvertisementCMP.setButtonNoListener(v -> {
            // Go back to start UIS
            ProjectSpecifics.switchToUISStart(UIStates.UIDirection.Backward, getController());
        });

        addView(mViewAdvertisementCMP);

        initActionbar();
    }

    /**
     * Will set the button caption and listener.
     */
    private void updateYesButton(Map<DTOrderInformation.CWOrderInfomation, Set<String>> map, String session)
    {
        // Posts a "..." placeholder caption, then starts the task; its result is applied on the
        // main thread through whenDone.
        UIController uiController = (UIController)mController;
        uiController.post(() -> mViewAdvertisementCMP.setButtonYesText("..."));
        Task<ButtonData> buttonDataTask = createYesButtonData(map, session);
        buttonDataTask.whenDone(Exec.inMain(), r ->
        {
            // If the task fails, no listener is installed and the caption stays "...", so the yes
            // button does nothing.
            if ( r.isOk())
            {
                mViewAdvertisementCMP.setButtonYesListener(r.get().listener);
                mViewAdvertisementCMP.setButtonYesText(r.get().captionId);
            }

            return Result.none();
        });
    }

    /**
     * Creates the caption and the listener of the 'yes' button, which uploads the projects and switches to the
     * workspace.
     *
     * @param map
     * @param session
     * @return the task creating the button data
     */
    private Task<ButtonData> createYesButtonData(Map<DTOrderInformation.CWOrderInfomation, Set<String>> map, String session)
    {
        ((UIController)mController).getCEWE().getModule(CWMAnalytics.class).getAnalytics();
        // The background task only packages the caption and listener; the cloud session and upload
        // happen only when the button is clicked. Inside the click, any exception from session
        // lookup or upload is logged and the screen stays as it is, with no switch to the
        // workspace.
        Task<ButtonData> yesButtonDataTask = Task.create(Exec.inBackground(), () -> {
            return Result.ok(new ButtonData(R.string.cmp_advertisement_button_upload,
                    (View.OnClickListener)v -> {
                        WaitingDialog.forRunnable(getContext(), true, null, () -> {
                            try
                            {
                                CMPSession cmpSession = getUploadSession(session);
                                startUploadAndSwitchToWorkspace(map, cmpSession);
                            }
                            catch ( Exception e )
                            {
                                Log.e(this.getClass(), e);
                            }
                        });
                    }));
        });
        return yesButtonDataTask;
    }

    /**
     * Returns a cloud session in up to three steps: the existing API session if the cloud is
     * online, then a login with a refresh token obtained through the previous XTCI session, and
     * finally an interactive login dialog. It waits on the online check and may wait on the
     * dialog.
     */
    @NotInMain
    protected CMPSession getUploadSession(String prevSessionId) throws Exception
    {
        try
        {
            // The .get() throws if no source matches the "cwcloud" data source id, and the catch
            // below rethrows that failure.
            SourceCWCloud sourceCwCloud = (SourceCWCloud)SourceManager.get().guessSourceByDataSourceId("cwcloud").get();

            // check if cwcloud api is online
            boolean online = sourceCwCloud.isOnline(getController()).await().get();
            if ( online )
            {
                return sourceCwCloud.getDataSource().getApi().getSession();
            }
            else
            {
                // check if user is connected to XTCI session, if yes, use this refresh token to log user in into CMP
                if ( SourceCWCloud.isUserConnectedViaXTCISession(getController(), prevSessionId) )
                {
                    // The refresh token is authenticated on the source found by source id
                    // "SourceCWCloud". On success, the session is read from the source looked up
                    // at the start of this method.
                    JSONObject refreshTokenJSON = SourceCWCloud.getCMPRefreshTokenViaXTCISession(getController(), prevSessionId);
                    SourceCWCloud sourceCwcloud = (SourceCWCloud)SM.get().getSourceBySourceId("SourceCWCloud").get();
                    if ( sourceCwcloud.authenticate(getController(), refreshTokenJSON).isOk() )
                    {
                        return sourceCwCloud.getDataSource().getApi().getSession();
                    }
                }

                // if both auth variants did not succeeded, open a auth dialog to log the user in
                final SourceCWCloud.AuthOptions.Builder options = new SourceCWCloud.AuthOptions.Builder().setAcceptUploadOnlySession(true);
                // Reached when the cloud is offline and the XTCI route is unavailable or fails.
                // Upload-only sessions are accepted, and result.get() carries a failed login up as
                // a throw.
                Result<CMPSession, ?> result = SourceCWCloud.authenticate(getController(),
                        sourceCwCloud.getDataSource(),
                        SourceCWCloud.DlgType.LOGIN,
                        null,
                        null,
                        null,
                        SourceCWCloud.getFullscreenViewCmpLoginCreator(getController(), options),
                        options);

                return result.get();
            }
        }
        catch ( Throwable e )
        {
            // Exceptions are rethrown unchanged; other Throwables, such as Errors, are wrapped so
            // that the method can declare only Exception.
            if ( Exception.class.isAssignableFrom(e.getClass()) )
            {
                throw (Exception)e;
            }
            else
            {
                throw new Exception(e);
            }
        }
    }

    /**
     * The upload runs to completion on the calling thread before the forward switch to the
     * workspace is requested.
     */
    protected void startUploadAndSwitchToWorkspace(Map<DTOrderInformation.CWOrderInfomation, Set<String>> map, CMPSession cmpSession)
    {
        startUpload(map, cmpSession);
        // Go to workspace
        UIStates.setGoingForward(getController(), UIController.class, ServiceProjects.class, UIS_Workspace::new);
    }

    /**
     * Connects to XTCI once, then pushes every project id of every order-information entry,
     * together with the order data derived for that pair. For example, two orders with three ids
     * each produce six push calls.
     */
    protected void startUpload(Map<DTOrderInformation.CWOrderInfomation, Set<String>> map, CMPSession cmpSession)
    {
        try
        {
            // connect to XTCI before pushing the projects
            SourceCWCloud.connectToXTCI_ff(getController());

            for ( DTOrderInformation.CWOrderInfomation info : map.keySet() )
            {
                Set<String> projectIds = map.get(info);
                for ( String projectId : projectIds )
                {
                    // The export flag, resource factory and Downloads folder are looked up again
                    // for every project, even though they do not depend on the loop variables.
                    boolean mcfExportEnabled = getController().getCEWE().getModule(CWMConfiguration.class)
                                                                                       .getPhotoworldConfiguration().isPPM2MCFExportEnabled();
                    CWResourcesFactory resourcesFactory = ((UIController)mController).getCEWE().getModule(CWMResources.class).getFactory();
                    File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    UtilServiceProjects
                            .push(projectId, getContext(), AbsApplicationCewe.getAnalytics(getContext()), resourcesFactory, downloadFolder, mcfExportEnabled,
                                  UtilServiceProjects.getOpsOrderData(info, projectId), cmpSession);
                }
            }
        }
        catch ( InterruptedException ignore )
        {
            // Interruption restores the thread's interrupt flag and skips the remaining projects.
            // startUploadAndSwitchToWorkspace still switches to the workspace afterwards.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The single advertisement view takes the whole area given to this screen.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        mViewAdvertisementCMP.layout(l, t, r, b);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        mViewAdvertisementCMP.measure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The back key is consumed and leads back to order success instead of the default handling.
     */
    @Override
    public boolean dispatchBackButtonClick()
    {
        goBackToOrderSuccess();
        return true;
    }

    /**
     * Clears and applies the action bar first, then installs the up action and a logo-only custom
     * view with no title, and applies again.
     */
    private void initActionbar()
    {
        UIController.CWActionbarConfigurator actionbarConfigurator = getActionbarConfigurator();
        actionbarConfigurator.clear().apply();

        actionbarConfigurator.setHierarchyUpAction(item -> goBackToOrderSuccess());

        Log.w(getClass(), "Setting ActionBarCustomView from UIS_Advertisement_CMP! (No title)");
        View view = ViewActionbarCMP.createOnlyLeftLogo((UIController<?>)mController);
        actionbarConfigurator.setCustomView(view);

        actionbarConfigurator.apply();
    }

    /**
     * Rebuilds order success from the stored constructor arguments, switching in the Backward
     * direction.
     */
    public void goBackToOrderSuccess()
    {
        ProjectSpecifics.switchToUISOrderSuccess(UIStates.UIDirection.Backward,
                getController(),
                "going back to UIS_OrderSuccess",
                mPurchaseResult,
                mOrderInformationToProjectIdsMap,
                mSession,
                mOrderIdStrings);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable next)
    {
        return false;
    }
}
