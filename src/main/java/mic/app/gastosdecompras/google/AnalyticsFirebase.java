/*
 * Wraps one FirebaseAnalytics instance, taken once in the constructor, and reports two kinds of
 * entry through it: a screen view named after the activity's class, and a named event that carries
 * action and category parameters.
 */
package mic.app.gastosdecompras.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs the app's screen views and events to Firebase Analytics.
 */
public class AnalyticsFirebase
{
    private final FirebaseAnalytics firebaseAnalytics;

    public AnalyticsFirebase(Context context)
    {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
    //.............................................................................................
    public void logEvent(Activity activity)
    {
        Bundle bundle = new Bundle();
        // getSimpleName drops the package, so an activity of class GmailApi is logged with the
        // screen name GmailApi.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, activity.getClass().getSimpleName());
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }
    //.............................................................................................
    public void logEvent(String name, String action, String category)
    {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("category", category);
        firebaseAnalytics.logEvent(name, bundle);
    }
}
