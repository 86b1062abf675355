// Stand-in for the analytics helpers (analytics can't be had here): reports each checkpoint once per run.
package de.brilaro.cewe.applib.core.analytics;

import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
import de.brilaro.cewe.applib.core.modules.CWMAnalytics;
import de.brilaro.cewe.applib.core.ui.UIController;

import java.util.EnumSet;
import java.util.Set;

public final class UtilAnalytics
{
   private static final Set<AppCheckpointAction> sSent = EnumSet.noneOf(AppCheckpointAction.class);

   private UtilAnalytics()
   {
   }

   public static void sendActionIfNeeded(UIController<?> controller, AppCheckpointAction action)
   {
      synchronized (sSent)
      {
         if (!sSent.add(action))
         {
            return;
         }
      }
      CWMAnalytics analytics = controller.getCEWE().getModule(CWMAnalytics.class);
      if (analytics != null && analytics.getAnalytics() != null)
      {
         analytics.getAnalytics().record("checkpoint " + action);
      }
   }
}
