// Stand-in for the web analytics (the tracking service can't be had here): keeps the filter rule switch, sends nothing.
package de.brilaro.cewe.applib.core.analytics;

import android.content.Context;

import de.brilaro.cewe.applib.core.modules.CWCCustomization;

import org.slf4j.LoggerFactory;

public class AnalyticsOmniture extends AbsAnalyticsCewe
{
   /**
    * The rules that filter which events are sent.
    */
   public static class FilterRuleFile
   {
      public static void manageOmnitureRules(Context context, CWCCustomization customization)
      {
         manageOmnitureRules(context, customization, false);
      }

      public static void manageOmnitureRules(Context context, CWCCustomization customization, boolean force)
      {
         LoggerFactory.getLogger(AnalyticsOmniture.class).debug("analytics filter rules kept (force {})", force);
      }
   }
}
