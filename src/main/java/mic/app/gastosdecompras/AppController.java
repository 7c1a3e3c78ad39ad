package mic.app.gastosdecompras;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application. It holds the one Google Analytics Tracker that the app's screens share.
 */
public class AppController extends Application
{
    private Tracker tracker;

    public synchronized Tracker getDefaultTracker()
    {
        if(tracker == null)
        {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
