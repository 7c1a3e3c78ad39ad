// Stand-in for Firebase Analytics, Google's reporting service: it writes each event and its
// parameters to the Android log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics
{
    public static class Event
    {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static class Param
    {
        public static final String SCREEN_NAME = "screen_name";
    }

    public static FirebaseAnalytics getInstance(Context context)
    {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params)
    {
        StringBuilder text = new StringBuilder(name);
        for(String key : params.keySet())
        {
            text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", text.toString());
    }
}
