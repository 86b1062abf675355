// Stand-in for the app's analytics (the tracking services can't be had here): logs the events at debug level, sends nothing.
package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;

import de.brilaro.cewe.applib.core.analytics.actions.EditorAction;
import de.brilaro.cewe.applib.core.analytics.actions.IssueAction;
import de.brilaro.cewe.applib.core.analytics.actions.MiscAction;
import de.brilaro.cewe.applib.core.analytics.actions.OrderAction;
import de.brilaro.cewe.applib.core.analytics.actions.PaintAction;
import de.brilaro.cewe.applib.core.analytics.actions.ProjectAction;
import de.brilaro.cewe.applib.core.analytics.actions.RetailerAction;
import de.brilaro.cewe.applib.core.analytics.actions.StoryboardAction;
import de.brilaro.cewe.applib.core.analytics.actions.UpdateAction;
import de.brilaro.cewe.resources.CWResourcesFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

public abstract class AbsAnalyticsCewe
{
   /**
    * How the user's shop (keyaccount) was chosen.
    */
   public enum PartnerSelectionType
   {
      AUTO, MANUAL, CODE
   }

   private final List<Id> mColorProfileQueue = new ArrayList<>();

   private volatile boolean mEnabled = true;

   /**
    * While disabled, no event is recorded.
    */
   public void setEnabled(boolean enabled)
   {
      mEnabled = enabled;
   }

   protected void record(String event)
   {
      if (!mEnabled)
      {
         return;
      }
      LoggerFactory.getLogger(getClass()).debug("analytics event {}", event);
   }

   public void eventActivityResume(Activity activity)
   {
      record("resume " + activity.getClass().getSimpleName());
   }

   public void eventActivityPause(Activity activity)
   {
      record("pause " + activity.getClass().getSimpleName());
   }

   public void setActiveScreen(String screen, Activity activity)
   {
      record("screen " + screen);
   }

   public void eventRetailer(RetailerAction action)
   {
      record("retailer " + action);
   }

   public void eventCampaign(String cref)
   {
      record("campaign " + cref);
   }

   public void eventUpdateAction(UpdateAction action)
   {
      record("update " + action);
   }

   public void eventCreateProject(CWResourcesFactory factory, Object project)
   {
      record("create project " + project);
   }

   public void eventStoryBoard(StoryboardAction action)
   {
      record("storyboard " + action);
   }

   public void eventEditorAction(EditorAction action)
   {
      record("editor " + action);
   }

   public void eventMisc(MiscAction action)
   {
      record("misc " + action);
   }

   public void eventIssue(IssueAction action)
   {
      record("issue " + action);
   }

   public void eventOrder(OrderAction action)
   {
      record("order " + action);
   }

   /**
    * The ordered projects, for the statistics of H.264 video use.
    */
   public void trackH264Usage(List<String> projectIds)
   {
      record("order h264 usage " + projectIds.size());
   }

   /**
    * A project that goes into an order.
    */
   public void eventOrderProject(CWResourcesFactory resources, de.brilaro.cewe.project.CWProject<?> project)
   {
      record("order project " + project.getClass().getSimpleName());
   }

   public void eventPaint(PaintAction action)
   {
      record("paint " + action);
   }

   public void eventProject(ProjectAction action)
   {
      record("project " + action);
   }

   public void eventXTCIOrderSuccess(Object purchaseResult)
   {
      record("order success " + purchaseResult);
   }

   public void setUserPropertyCountry(String country)
   {
      record("user country " + country);
   }

   public void setUserPropertySalutation(String salutation)
   {
      record("user salutation " + salutation);
   }

   /**
    * The colour profile of this file is reported with the next project event.
    */
   public synchronized void trackNextColorProfile(Id file)
   {
      mColorProfileQueue.add(file);
   }

   public synchronized void clearColorProfileTrackingQueue()
   {
      mColorProfileQueue.clear();
   }
}
