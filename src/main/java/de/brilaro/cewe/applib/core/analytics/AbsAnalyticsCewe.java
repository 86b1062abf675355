package de.brilaro.cewe.applib.core.analytics;

import android.app.Activity;

import de.brilaro.cewe.applib.core.analytics.actions.AppCheckpointAction;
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

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import std.datasource.abstractions.dao.Id;

/**
 * The app's usage analytics: each call becomes an {@link Event} (a name and its parameters, with
 * the screen that is active). While the user has not agreed to tracking, nothing is tracked. An
 * event that a subclass accepts is kept among the recent events and sent; the analytics services
 * can't be reached from here, so sending writes the event to the log.
 */
public abstract class AbsAnalyticsCewe {

    /**
     * How the user's partner (keyaccount) was chosen.
     */
    public enum PartnerSelectionType {
        AUTO, MANUAL, CODE
    }

    /**
     * One tracked event.
     */
    public static final class Event {
        private final String              mName;
        private final Map<String, String> mParams;

        Event(String name, Map<String, String> params) {
            mName = name;
            mParams = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return mName + mParams;
        }
    }

    static final int RECENT_EVENTS = 100;

    private final   Logger              mLogger            = LoggerFactory.getLogger(getClass());
    private final   String              mEnvironment;
    private final   Deque<Event>        mRecent            = new ArrayDeque<>();
    private final   Set<Id>             mColorProfileQueue = new LinkedHashSet<>();
    private volatile boolean            mTrackingEnabled;
    private volatile String             mActiveScreen;

    /**
     * @param environment where the events go, e.g. "production", or "sandbox" for builds that are
     *                    not released
     */
    protected AbsAnalyticsCewe(String environment) {
        mEnvironment = environment;
    }

    public void setTrackingEnabled(boolean enabled) {
        mTrackingEnabled = enabled;
    }

    /**
     * @return the events sent last (at most {@value #RECENT_EVENTS}), the oldest first
     */
    public synchronized List<Event> getRecentEvents() {
        return new ArrayList<>(mRecent);
    }

    public void eventActivityResume(Activity activity) {
        track("activity_resume", "activity", activity.getClass().getSimpleName());
    }

    public void eventActivityPause(Activity activity) {
        track("activity_pause", "activity", activity.getClass().getSimpleName());
    }

    /**
     * The screen is reported now and goes with every later event until the next screen.
     */
    public void setActiveScreen(String screen, Activity activity) {
        mActiveScreen = screen;
        track("screen", "activity", activity == null ? null : activity.getClass().getSimpleName());
    }

    public void eventRetailer(RetailerAction action) {
        track("retailer", "action", action.name());
    }

    /**
     * @param cref the campaign reference (text form) that brought the user
     */
    public void eventCampaign(String cref) {
        track("campaign", "cref", cref);
    }

    public void eventUpdateAction(UpdateAction action) {
        track("update", "action", action.name());
    }

    public void eventCreateProject(CWResourcesFactory factory, Object project) {
        track("project_create", "type", project.getClass().getSimpleName());
    }

    public void eventOrderProject(CWResourcesFactory factory, Object project) {
        track("project_order", "type", project.getClass().getSimpleName());
    }

    public void eventStoryBoard(StoryboardAction action) {
        track("storyboard", "action", action.name());
    }

    public void eventEditorAction(EditorAction action) {
        track("editor", "action", action.name());
    }

    public void eventPaint(PaintAction action) {
        track("paint", "action", action.name());
    }

    public void eventMisc(MiscAction action) {
        track("misc", "action", action.name());
    }

    public void eventIssue(IssueAction action) {
        track("issue", "action", action.name());
    }

    public void eventOrder(OrderAction action) {
        track("order", "action", action.name());
    }

    public void eventProject(ProjectAction action) {
        track("project", "action", action.name());
    }

    public void eventAppCheckpoint(AppCheckpointAction action) {
        track("checkpoint", "action", action.name());
    }

    /**
     * @param purchaseResult the result of the order's purchase
     */
    public void eventXTCIOrderSuccess(Object purchaseResult) {
        track("order_success", "result", String.valueOf(purchaseResult));
    }

    public void setUserPropertyCountry(String country) {
        setUserProperty("country", country);
    }

    public void setUserPropertySalutation(String salutation) {
        setUserProperty("salutation", salutation);
    }

    /**
     * A property of the user (not of one event); like the events it is only sent with tracking on.
     */
    private void setUserProperty(String name, String value) {
        if (!mTrackingEnabled) {
            return;
        }
        mLogger.info("analytics ({}) user property {}={}", mEnvironment, name, value);
    }

    /**
     * The file (added to a project in the editor) is counted with the next event.
     */
    public synchronized void trackNextColorProfile(Id file) {
        mColorProfileQueue.add(file);
    }

    public synchronized void clearColorProfileTrackingQueue() {
        mColorProfileQueue.clear();
    }

    protected void track(String name, String key, String value) {
        if (!mTrackingEnabled) {
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put(key, value);
        String screen = mActiveScreen;
        if (screen != null) {
            params.put("screen", screen);
        }
        Event event;
        synchronized (this) {
            if (!mColorProfileQueue.isEmpty()) {
                params.put("color_profiles", Integer.toString(mColorProfileQueue.size()));
            }
            event = new Event(name, params);
            if (!accept(event)) {
                return;
            }
            mColorProfileQueue.clear();
            if (mRecent.size() == RECENT_EVENTS) {
                mRecent.removeFirst();
            }
            mRecent.addLast(event);
        }
        mLogger.info("analytics ({}) {}", mEnvironment, event);
    }

    /**
     * @return false if the event is not to be sent
     */
    protected boolean accept(Event event) {
        return true;
    }
}
