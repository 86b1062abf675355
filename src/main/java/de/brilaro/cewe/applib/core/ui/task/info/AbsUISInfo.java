/*
 * Base screen for the info task. It registers under the name info, sets up an action bar whose up
 * action goes through back-button handling, and lays out one content frame that subclasses fill
 * with setContentView. Layout stretches that frame to the controller's width and height below the
 * given top. The static sendHtml writes HTML to a file in the public Downloads folder and offers
 * it, with a styled-text rendering, through a share chooser.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.style.BulletSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.brilaro.android.core.app2.WDYActivity;
import de.brilaro.android.core.ui.layouts.LayoutFrame;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.ui.task.AbsUIS;
import de.brilaro.cewe.applib.core.ui.views.ViewActionbarCustomSC;
import de.brilaro.cewe.applib.core.utils.CustomTagHandler;
import de.brilaro.cewe.applib.core.utils.WDYHtml;
import de.brilaro.core.concurrent.FutureManager;
import de.brilaro.core.log.Log;
import de.brilaro.core.text.UtilText;

import java.io.File;
import java.io.IOException;

import org.slf4j.LoggerFactory;

public abstract class AbsUISInfo<UICtrl extends UIController<?>, Activity extends WDYActivity> extends AbsUIS<UICtrl, Activity> {


    /**
     * Single child frame: every content change goes through it, and layout and measure handle only
     * this view.
     */
    private LayoutFrame mViewContent;

    public AbsUISInfo(UICtrl controller) throws SwitchingException {
        super(controller, "info");
        setupActionBar(controller, R.string.nav_info);
        mViewContent = new LayoutFrame(mContext);
        addView(mViewContent);

    }

    /**
     * Titles the action bar with the given string resource, routes the up action to
     * dispatchBackButtonClick so it behaves like the back key, installs the logo-free custom view,
     * lets the bar take part in layout and applies the result.
     */
    protected void setupActionBar(UICtrl aController, int aActionbarTitleId) {
        UIController.CWActionbarConfigurator configurator = getActionbarConfigurator();
        Log.w(getClass(), "Setting ActionBarCustomViewTitle from AbsUISInfo! (Title: " + getRString(R.string.nav_hotline) + ")");
        configurator.setHierarchyUpAction(aActionbarTitleId, new StandardActionbarConfigurator.OnMenuItemClicked() {
            @Override
            public void onMenuItemClicked(MenuItem aItem) {
                AbsUISInfo.this.dispatchBackButtonClick();
            }
        });

        Log.w(getClass(), "Setting ActionBarCustomView from AbsUISInfo! (No title)");
        configurator.setCustomView(ViewActionbarCustomSC.createWithoutLogos(aController));
        configurator.setRespectInLayout(true);
        configurator.apply();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Ignores l, r and b: the frame always spans from the left edge and given top to the
        // controller's full width and height.
        int w = ((UIController<?>) mController).getWidth();
        int h = ((UIController<?>) mController).getHeight();
        if (mViewContent != null)
            mViewContent.layout(0, t, w, h);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mViewContent != null)
            mViewContent.measure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setContentView(View aViewToAdd) {
        mViewContent.switchView(aViewToAdd, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), false);
    }

    @Override
    protected boolean releasePriorStateChange(Runnable executeStatechangeAfterRelease) {
        return false;
    }

    @Override
    protected void release() {
        super.release();
    }

    public FutureManager getFutureManager() {
        return ((UIController<?>) mController).getFutureManager();
    }


    /**
     * Reports each failure as a long toast instead of throwing; for null or empty HTML nothing is
     * written and no intent is sent.
     */
    public static void sendHtml(Context aContext, String aHtml, String aTypeName) {
        try {
            if (aHtml == null || aHtml.isEmpty()) {
                Toast.makeText(aContext, "Error: No content available", Toast.LENGTH_LONG).show();
                return;
            }
            // The result of mkdirs is not checked; the exists test after it decides whether the
            // folder can be used.
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dir.mkdirs();
            if (!dir.exists()) {
                Toast.makeText(aContext, "Error: Download directory is not accessible", Toast.LENGTH_LONG).show();
                return;
            }

            String product = aContext.getString(((AbsApplicationCewe) aContext.getApplicationContext()).getAppNameResource());
            // Spaces become underscores; for example product "Photo App" with type "About" gives
            // Photo_App_About.html.
            File f = new File(dir, product.replace(' ', '_') + "_" + aTypeName.replace(' ', '_') + ".html");
            try {
                UtilText.writeUTF(f, aHtml);
            } catch (IOException e) {
                LoggerFactory.getLogger(AbsUISInfo.class).error("failed to write", e);
                Toast.makeText(aContext, "Error: Download directory not writeable", Toast.LENGTH_LONG).show();
                return;
            }

            // The recipient list is empty, so the address is chosen in the receiving app; the
            // subject is the product name and type joined by a space.
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            String[] to = new String[]{};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, product + " " + aTypeName);

            // The body holds the HTML turned into styled text in compact mode, with bullets drawn
            // by BulletSpan objects that createBulletSpan builds from the given gap.
            emailIntent.putExtra(Intent.EXTRA_TEXT, WDYHtml.fromHtml(aHtml, Html.FROM_HTML_MODE_COMPACT, null, new CustomTagHandler() {
                @Override
                protected Object createBulletSpan(int gap) {
                    return new BulletSpan(gap);
                }
            }));

            // the written file is attached through the app's FileProvider
            Uri contentUri = FileProvider.getUriForFile(aContext, aContext.getApplicationContext().getPackageName() + ".provider", f);
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Grants the receiving app read access to the content URI; without it the attachment
            // could not be opened.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            aContext.startActivity(Intent.createChooser(emailIntent, null));
        } catch (Exception e) {
            // Also catches runtime failures such as a null type name, an application that is not
            // AbsApplicationCewe or a file the provider rejects, logging them and showing the
            // exception text.
            LoggerFactory.getLogger(AbsUISInfo.class).warn("failed to open intent", e);
            Toast.makeText(aContext, "Error: Intent impossible: " + e.toString(), Toast.LENGTH_LONG).show();

        }
    }
}
