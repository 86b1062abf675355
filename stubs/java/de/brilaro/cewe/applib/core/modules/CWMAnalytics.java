// Stand-in for the analytics module (the tracking services can't be had here): provides a logging analytics (AnalyticsAdjust stand-in) to the app.
package de.brilaro.cewe.applib.core.modules;

import android.content.Context;

import de.brilaro.cewe.app.CWModule;
import de.brilaro.cewe.app.CWModuleManager;
import de.brilaro.cewe.app.CriticalModuleException;
import de.brilaro.cewe.applib.core.AbsApplicationCewe;
import de.brilaro.cewe.applib.core.analytics.AbsAnalyticsCewe;
import de.brilaro.cewe.applib.core.analytics.AnalyticsAdjust;
import de.brilaro.core.app.Build;

import java.io.File;

import std.services.Services;

public class CWMAnalytics extends CWModule
{
   public static final String ID = CWMAnalytics.class.getName();

   private final AbsApplicationCewe mApp;
   private volatile AbsAnalyticsCewe mAnalytics;

   public CWMAnalytics(ServiceCacheObserver obs, Build build, AbsApplicationCewe app, File configurationFile)
   {
      super(ID);
      mApp = app;
   }

   /**
    * Creates the analytics once and provides it and this module as services of the app; the module manager may be
    * null.
    */
   @Override
   public synchronized void cwModuleCreate(CWModuleManager manager) throws CriticalModuleException
   {
      if (mAnalytics == null)
      {
         mAnalytics = new AnalyticsAdjust();
         Services.provide(mApp, mAnalytics).start();
         Services.provide(mApp, this).start();
      }
   }

   public AbsAnalyticsCewe getAnalytics()
   {
      return mAnalytics;
   }

   /**
    * Switches the recording of events on or off (the user's choice).
    */
   public void setTrackingEnabled(boolean enabled)
   {
      AbsAnalyticsCewe a = mAnalytics;
      if (a != null)
      {
         a.setEnabled(enabled);
      }
   }

   /**
    * The analytics if it is of the type, else null.
    */
   public <T extends AbsAnalyticsCewe> T getAnalytics(Class<T> type)
   {
      AbsAnalyticsCewe a = mAnalytics;
      return type.isInstance(a) ? type.cast(a) : null;
   }

   /**
    * Forgets the installation's attribution (none is kept here).
    */
   public static void removeAdjustFingerPrint(Context context)
   {
   }

   public static void removeAdjustFingerPrintForTesting(Context context)
   {
   }
}
