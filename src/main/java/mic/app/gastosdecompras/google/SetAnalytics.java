/*
 * Reports screen views and events to both Google Analytics and an AnalyticsFirebase helper. The
 * constructor records the current screen, and setTracker sends one event to each.
 */
package mic.app.gastosdecompras.google;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mic.app.gastosdecompras.AppController;

public class SetAnalytics
{
    private final Tracker tracker;
    private final AnalyticsFirebase analyticsFirebase;

    public SetAnalytics(Context context)
    {
        // The context must be an Activity, and its application an AppController, or these casts
        // throw ClassCastException.
        Activity activity = (Activity)context;
        analyticsFirebase = new AnalyticsFirebase(context);
        analyticsFirebase.logEvent(activity);

        //Obtain the shared Tracker instance.
        AppController application = (AppController)activity.getApplication();
        tracker = application.getDefaultTracker();
        tracker.setScreenName(activity.getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
    //.............................................................................................
    public void setTracker(String action, String category)
    {
        // Every event carries the fixed value 1. The same action and category also go to Firebase
        // under the "event" name.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setValue(1)
                .build());

        analyticsFirebase.logEvent("event", action, category);
    }
}
