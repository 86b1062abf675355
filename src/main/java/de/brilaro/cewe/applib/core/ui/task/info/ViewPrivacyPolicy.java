/*
 * Shows the privacy policy text above a checkbox row that switches statistical data tracking, and
 * lets the policy be shared. getUI builds the layout synchronously, then forks a fetch through
 * TimedCacheTerms and posts the parsed, span-replaced text back onto the view. The checkbox starts
 * from the stored tracking flag, and each toggle updates analytics and configuration and then
 * commits. share fetches the same policy HTML off the main thread and hands it to sendHtml on the
 * main thread.
 */
package de.brilaro.cewe.applib.core.ui.task.info;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.concurrent.main;
import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.modules.CWMConfiguration;
import de.brilaro.cewe.applib.core.ui.UIController;
import de.brilaro.cewe.applib.core.utils.SafeURLSpan;
import de.brilaro.cewe.xtci.CWMXTCIService;
import de.brilaro.core.concurrent.Forked;

import java.io.IOException;

import org.slf4j.LoggerFactory;

public class ViewPrivacyPolicy extends AbsInfoShareableView
{
   public ViewPrivacyPolicy(Context context)
   {
      super(context);
   }

   @Override
   protected View getUI()
   {
      LinearLayout layout = new LinearLayout(getContext());
      layout.setOrientation(LinearLayout.VERTICAL);
      int padding = UIProperties.GetPadding();
      layout.setPadding(padding, padding, padding, padding);

      LinearLayout trackLayout = new LinearLayout(getContext());
      TextView tvTrackText = new TextView(getContext());
      tvTrackText.setText(getContext().getString(R.string.statistical_data));
      CheckBox cbTrackData = new AppCompatCheckBox(getContext());
      UIController controller = UIController.getInstance(getContext());
      // The initial state is read from the stored configuration, which is why the listener below
      // writes the new value to both the analytics module and the configuration.
      cbTrackData.setChecked(controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().getTrackingEnabled());
      cbTrackData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
         {
            controller.getCEWE().getModule(CWMAnalytics.class).setTrackingEnabled(isChecked);
            controller.getCEWE().getModule(CWMConfiguration.class).getPhotoworldConfiguration().setTrackingEnabled(isChecked);
            // If the commit throws, the failure is only logged. The checkbox and the in-memory
            // values keep the new setting, while the stored value may remain the old one.
            try
            {
               controller.getCEWE().getModule(CWMConfiguration.class).commit();
            }
            catch(IOException e)
            {
               LoggerFactory.getLogger(getClass()).warn("failed to toggle tracking", e);
            }
         }
      });
      trackLayout.addView(tvTrackText);
      trackLayout.addView(cbTrackData);

      TextView tv = new TextView(getContext());
      tv.setLinkTextColor(getContext().getResources().getColor(R.color.href));
      // The movement method makes links in the spanned text respond to taps. The spans are passed
      // through SafeURLSpan.replaceURLSpans before display.
      tv.setMovementMethod(LinkMovementMethod.getInstance());
      // The policy is loaded and parsed off the main thread. post queues the setText on this view,
      // so the TextView is only changed on the UI thread.
      Forked.fork(() -> {
         final Spanned fromHtmlText = Html.fromHtml(TimedCacheTerms.getPrivacyPolicy(
            controller, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI()));
         post(() -> tv.setText(SafeURLSpan.replaceURLSpans(fromHtmlText)));
      });

      // The text view is added empty and filled when the fetch completes. It sits above the
      // tracking row.
      layout.addView(tv);
      layout.addView(trackLayout);

      return layout;
   }

   @Override
   public void share()
   {
      // The policy is fetched again rather than read from the displayed text, so sharing also
      // works before the on-screen load has finished.
      Forked.fork(() -> {
         final UIController controller = UIController.getInstance(getContext());
         final String html = TimedCacheTerms.getPrivacyPolicy(
            controller, controller.getCEWE().getModule(CWMXTCIService.class).getXTCI());
         main.run(() -> AbsUISInfo.sendHtml(getContext(), html, getContext().getString(R.string.tabs_privacy_policy)));
      });
   }

   @Override
   public void setCustomActionBarView(UIController.CWActionbarConfigurator configurator)
   {
      configurator.setCustomView(createShareButton());
   }
}
