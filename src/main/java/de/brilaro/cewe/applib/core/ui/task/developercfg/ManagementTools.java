/*
 * Gathers developer tools behind one UIController: backing up and restoring the project folder as
 * a zip, and zipping project folders without photo or video files for crash reports. It also
 * empties the cart, clears the workspace, runs environment and service checks, and shows campaign
 * data. The project folder is read from the configuration module on each call. Backup, restore and
 * crash zips place or read their archive in that folder's parent. Long file work is submitted to
 * GCD as ProgressCallables whose futures drive a progress dialog. The zip jobs delete a partial
 * archive on failure, and unzip puts the previous folder back if extraction fails.
 */
package de.brilaro.cewe.applib.core.ui.task.developercfg;

import android.support.v7.app.AppCompatActivity;

import com.brilaro.wdg.IGraphics;

import de.brilaro.android.core.marketing.CampaignTracker;
import de.brilaro.android.core.ui.TextRes;
import de.brilaro.android.core.ui.dialogs.Dialog;
import de.brilaro.android.core.ui.dialogs.DialogBuilderFactory;
import de.brilaro.android.core.ui.dialogs.OnClickListener;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWCCustomization;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMCart;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkenvironment.EnvironmentCheck;
import de.brilaro.cewe.applib.core.ui.task.info.checkconstraints.checkservices.ServicesCheck;
import de.brilaro.cewe.xtci.CREF;
import de.brilaro.core.concurrent.FutureCallback;
import de.brilaro.core.concurrent.GCD;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.ListenableProgressFuture;
import de.brilaro.core.concurrent.ProgressCallable;
import de.brilaro.core.io.UtilFile;
import de.brilaro.core.io.files.Filesystem;
import de.brilaro.shoppingcart.CartManager;
import de.brilaro.shoppingcart.Order;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import std.None;
import std.datasource.DSErr;

public class ManagementTools
{

    /**
     * Backup archive name; backup writes this file, and restore reads it, in the parent of the
     * project folder.
     */
    private static final String BACKUP_NAME = "my_cewe_projects.zip";
    private UIController mController;
    /**
     * Base name for the crash-report zips; a numeric suffix, 0 or 1, and ".zip" are appended to
     * it.
     */
    public static final String PROJECT_DIR_ZIP_FOR_CRASH_NAME = "cewe_crash_log_projects";

    public ManagementTools(UIController controller)
    {
        mController = controller;
    }

    /**
     * Zips the project folder into the backup archive beside it. If the archive already exists,
     * the user must confirm first, and declining leaves it untouched. zipFolder is called only
     * inside the confirm handler, so no zip job is submitted before the user agrees.
     */
    public void backupMyCeweProjects()
    {

        final File dir = getProjectDir();
        final File parent = dir.getParentFile();
        final File dest = new File(parent, BACKUP_NAME);
        if (dest.exists())
        {
            DialogBuilderFactory.showYesNoDialog(mController.getContext(),
                    TextRes.from("Warning"),
                    TextRes.from("The file " + dest + " exists already. You want to overwrite it?"),
                    new OnClickListener()
                    {
                        @Override
                        public void onClick(Dialog d)
                        {
                            d.dismiss();
                            dest.delete();
                            DialogBuilderFactory.showProgressDialog(mController.getContext(),
                                    TextRes.from("Backup"), TextRes.from("Zip to " + dest),
                                    zipFolder(dir, dest));
                        }
                    },
                    new OnClickListener()
                    {
                        @Override
                        public void onClick(Dialog d)
                        {
                            d.dismiss();
                        }
                    });
        }
        else
        {
            DialogBuilderFactory.showProgressDialog(mController.getContext(),
                    TextRes.from("Backup"), TextRes.from("Zip to " + dest),
                    zipFolder(dir, dest));

        }

    }

    /**
     * Exports the current project folder, then a sibling folder with the older name, as crash zips
     * with suffixes 0 and 1. The progress dialog tracks only the first zip. The second zip is
     * started from the first one's callback, whether it succeeded or failed, and only if the older
     * folder exists.
     */
    public void prepareProjectDirsZipForCrashReport()
    {
        final File dir = getProjectDir();
        final File olddir = new File(getProjectDir().getParentFile(), "My CEWE Projects");
        ListenableProgressFuture<Float, Void> zip1 = prepareProjectDirZipForCrashReport(dir, PROJECT_DIR_ZIP_FOR_CRASH_NAME + 0 + ".zip");
        zip1.addCallback(new FutureCallback() {
            @Override
            public void onSuccess(Object result)
            {
                if(!olddir.exists())
                {
                    throw new RuntimeException("Crashed to submit exported project!");
                }
                prepareProjectDirZipForCrashReport(olddir, PROJECT_DIR_ZIP_FOR_CRASH_NAME + 1 + ".zip").addCallback(new FutureCallback<Void>()
                {
                    @Override
                    public void onSuccess(Void result)
                    {
                        throw new RuntimeException("Crashed to submit exported project!");

                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        throw new RuntimeException("Crashed to submit exported project!");
                    }
                });
            }

            @Override
            public void onFailure(Throwable t)
            {
                if(!olddir.exists())
                {
                    throw new RuntimeException("Crashed to submit exported project!");
                }
                prepareProjectDirZipForCrashReport(olddir, PROJECT_DIR_ZIP_FOR_CRASH_NAME + 1 + ".zip").addCallback(new FutureCallback<Void>()
                {
                    @Override
                    public void onSuccess(Void result)
                    {
                        throw new RuntimeException("Crashed to submit exported project!");

                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        throw new RuntimeException("Crashed to submit exported project!");
                    }
                });
            }
        });
        DialogBuilderFactory.showProgressDialog(mController.getContext(), TextRes.from("Backup"), TextRes.from("Exporting workspaces"), zip1);
    }

    /**
     * Writes the zip next to dirToExport, replacing any earlier file of that name, and leaves out
     * photo and video files. Example: exporting folder P with name "cewe_crash_log_projects0.zip"
     * creates that file in P's parent.
     */
    public  ListenableProgressFuture<Float, Void>  prepareProjectDirZipForCrashReport(File dirToExport, String nameOfZip)
    {

        final File dest = new File(dirToExport.getParentFile(), nameOfZip);
        if (dest.exists())
        {
            dest.delete();
        }
        return zipFolderExcludeFotoVideo(dirToExport, dest);
    }

    /**
     * Replaces the project folder with the backup archive's content after the user confirms. If no
     * archive exists, it only shows a message and returns, without asking.
     */
    public void restoreMyCeweProjects()
    {

        final File dir = getProjectDir();
        final File parent = dir.getParentFile();
        final File src = new File(parent, BACKUP_NAME);
        if (!src.exists())
        {
            DialogBuilderFactory.showMessageDialog(mController.getContext(),
                    TextRes.from("Fail"),
                    TextRes.from("The backup zip does not exist: " + src));
            return;
        }
        DialogBuilderFactory.showYesNoDialog(mController.getContext(),
                TextRes.from("Question?"),
                TextRes.from("The content of " + dir + " will get lost. Sure?"),
                new OnClickListener()
                {
                    @Override
                    public void onClick(Dialog d)
                    {
                        d.dismiss();
                        ListenableProgressFuture<Float, Void> restore = unzip(src, dir);
                        // the workspace reads its index again, with the restored projects
                        restore.addListener(mController.getWorkspace()::clearIndexCache, Runnable::run);
                        DialogBuilderFactory.showProgressDialog(mController.getContext(),
                                TextRes.from("Backup"), TextRes.from("Zip to " + src),
                                restore);
                    }
                },
                new OnClickListener()
                {
                    @Override
                    public void onClick(Dialog d)
                    {
                        d.dismiss();
                    }
                });

    }

    /**
     * Submits a background job that removes every order from the cart and then commits once.
     */
    public ListenableFuture<Void> removeAllCart()
    {
        return GCD.submit("removing all cart..", new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                CWMCart ceweCart = mController.getCEWE().getModule(CWMCart.class);
                CartManager cartmanager = ceweCart.getCartmanager();

                // remove all Order items from all orders
                List<Order> orders = cartmanager.getCart().getOrders();
                // Walking from the last index keeps the indices still to visit valid in case
                // removal shrinks this same list.
                for (int i = orders.size() - 1; i >= 0; i--)
                {
                    cartmanager.remove(orders.get(i));
                }
                // One commit after all removals persists the emptied cart in a single step.
                cartmanager.getCart().commit();

                return null;
            }
        });
    }

    /**
     * Delegates to the workspace; the Result holds None on success or the DSErr that stopped the
     * clear.
     */
    public std.Result<None, DSErr> deleteAllCeweProjects()
    {
        return mController.getWorkspace().clear();
    }


    /**
     * Resolved from the configuration module on each call rather than cached in this object.
     */
    public File getProjectDir()
    {
        CWMConfiguration cewemodule = mController.getCEWE().getModule(CWMConfiguration.class);
        return cewemodule.getPhotoworldConfiguration().getProjectFolder();
    }

    /**
     * Unzips src into dest, replacing its content. On failure the previous content is restored.
     */
    public static ListenableProgressFuture<Float, Void> unzip(final File src, final File dest)
    {
        return GCD.submit("restore", new ProgressCallable<Float, Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // The current folder is first moved aside under a fixed sibling name, and any
                // leftover from an earlier run is deleted first so the rename can take that name.
                File tempOldDir = new File(dest.getParentFile(), "mycwprjs2delete");
                Filesystem.getInstance().deleteRecursive(tempOldDir);
                dest.renameTo(tempOldDir);

                try
                {
                    dest.mkdirs();

                    // The total uncompressed size lets UtilFile.unzip report progress through this
                    // callable as a share of the whole archive.
                    long totalSize = UtilFile.getZipTotalUncompressedSize(src);
                    UtilFile.unzip(src, dest, totalSize, this);

                    // The moved-aside copy is deleted only after extraction has completed without
                    // an exception.
                    Filesystem.getInstance().deleteRecursive(tempOldDir);


                    return null;
                }
                catch (Exception e)
                {
                    //fallback to old dir
                    Filesystem.getInstance().deleteRecursive(dest);
                    // The partial extraction is removed before renaming, so the old folder can
                    // take its place again. The exception is rethrown so the future fails.
                    tempOldDir.renameTo(dest);
                    throw e;
                }
            }
        });
    }

    /**
     * Zips dir into dest in the background, reporting progress through the callable. On any
     * exception the partly written dest is deleted and the exception rethrown, so the future fails
     * and leaves no broken archive.
     */
    public static ListenableProgressFuture<Float, Void> zipFolder(final File dir, final File dest)
    {
        return GCD.submit("backup", new ProgressCallable<Float, Void>()
        {
            @Override
            public Void call() throws Exception
            {
                try
                {
                    UtilFile.zipDirectory(dir, dest, this);
                    return null;
                }
                catch (Exception e)
                {
                    //erase broken zip
                    dest.delete();
                    throw e;
                }
            }
        });
    }

    /**
     * Works like zipFolder, but collects every extension of all image and video formats as an
     * exclusion list, so photo and video files are left out of the archive.
     */
    public static ListenableProgressFuture<Float, Void> zipFolderExcludeFotoVideo(final File dir, final File dest)
    {
        return GCD.submit("backup", new ProgressCallable<Float, Void>()
        {
            @Override
            public Void call() throws Exception
            {
                try
                {
                    ArrayList<String> remove = new ArrayList<>();
                    for (IGraphics.IImageFormat imf : IGraphics.IImageFormat.values())
                    {
                        remove.addAll(imf.getExtensions());
                    }
                    for (IGraphics.IVideoFormat imf : IGraphics.IVideoFormat.values())
                    {
                        remove.addAll(imf.getExtensions());
                    }
                    UtilFile.zipDirectory(dir, dest, this, remove);
                    return null;
                }
                catch (Exception e)
                {
                    //erase broken zip
                    dest.delete();
                    throw e;
                }
            }
        });
    }

    public void checkEnvironment()
    {
        EnvironmentCheck envCheck = new EnvironmentCheck(mController);
        envCheck.executeCheck();
    }

    public void checkServices()
    {
        ServicesCheck svcCheck = new ServicesCheck(mController);
        svcCheck.executeCheck();
    }

    /**
     * Builds the message from the stored campaign name and tracker source, each shown as none when
     * missing. The tracker source is looked up only when a campaign exists. If the configuration
     * yields a CREF, its fields and type follow after a blank line.
     */
    public void showCampaignInfo()
    {
        final AppCompatActivity act = mController.getContext();
        String cmName = CampaignTracker.getCampaign(act);
        String msg;
        if (cmName == null)
        {
            msg = "Campaign: none";
        }
        else
        {
            String cmTracker = CampaignTracker.getCampaignTrackerSource(act);
            if (cmTracker == null)
            {
                msg = "Campaign: " + cmName + "\nCampaign Tracker Source: none";
            }
            else
            {
                msg = "Campaign: " + cmName + "\nCampaign Tracker Source: " + cmTracker;
            }
        }
        CWCCustomization cWCCustomization = new CWCCustomization(mController.getCEWE().getModule(CWMConfiguration.class).getConfiguration());
        CREF cref = cWCCustomization.getCREF();
        if (cref != null)
        {
            msg += "\n\n";
            msg += "Agency: " + cref.getAgency();
            msg += "\nCampaign Type: " + cref.getCampaignType();
            msg += "\nChannel: " + cref.getChannel();
            msg += "\nCreative Info: " + cref.getCreativeInfo();
            msg += "\nPartner ID (Key Account): " + cref.getKeyaccount();
            msg += "\nClick ID: " + cref.getClickId();
            msg += "\nCREF-Type: " + cWCCustomization.getCREFType();
        }

        DialogBuilderFactory.getInstance().newDialogBuilderMessage(act).setMessage(msg).addButton(TextRes.from(R.string.button_close), new OnClickListener()
        {
            @Override
            public void onClick(Dialog d)
            {
                d.dismiss();
            }
        }).create().show();
    }

    public void removeAdjustFingerPrint()
    {
        CWMAnalytics.removeAdjustFingerPrint(mController.getContext());
    }
}
