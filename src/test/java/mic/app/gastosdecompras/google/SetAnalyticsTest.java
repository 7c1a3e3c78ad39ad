/*
 * Checks that the app's analytics reach both back ends: one screen view when SetAnalytics is built
 * for an activity, and one event for each setTracker call. Each hit is read back from the log
 * lines that the Firebase and Tracker classes write. It also checks that the application hands out
 * the same Tracker every time.
 */
package mic.app.gastosdecompras.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import mic.app.gastosdecompras.AppController;

@RunWith(RobolectricTestRunner.class)
public class SetAnalyticsTest
{
    private static String lastLog(String tag)
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Takes the newest entry for the tag, so only the latest hit is compared; an empty list
        // would throw.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void screenViewAndEventsReachFirebaseAndTheSharedTracker()
    {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AppController application = (AppController)activity.getApplication();
        assertSame(application.getDefaultTracker(), application.getDefaultTracker());

        SetAnalytics analytics = new SetAnalytics(activity);
        assertEquals("screen_view screen_name=Activity", lastLog("FirebaseAnalytics"));
        assertEquals("UA-00000000-0 screen=Activity {type=screenview}", lastLog("Tracker"));

        analytics.setTracker("save", "expenses");
        assertEquals("UA-00000000-0 screen=Activity {type=event, category=expenses, action=save, value=1}", lastLog("Tracker"));
        assertEquals("event action=save category=expenses", lastLog("FirebaseAnalytics"));
    }
}
