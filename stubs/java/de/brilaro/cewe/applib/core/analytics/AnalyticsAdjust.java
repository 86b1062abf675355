// Stand-in for the install-attribution analytics (the attribution service can't be had here): no attribution arrives, so no tracker and no campaign.
package de.brilaro.cewe.applib.core.analytics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.brilaro.cewe.xtci.CREF;

public class AnalyticsAdjust extends AbsAnalyticsCewe
{
   /**
    * The attribution of the installation.
    */
   public interface AdjustTracker
   {
      /**
       * The campaign the installation is attributed to, or null.
       */
      CREF getCREF();
   }

   /**
    * The attribution; null as long as none arrived (here: always).
    */
   public AdjustTracker getAdjust()
   {
      return null;
   }

   /**
    * Opens the app's store page.
    */
   public static void adjustOpenPlaystore(Context context)
   {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
   }
}
