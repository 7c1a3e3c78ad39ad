// Stand-in for Firebase Crashlytics, Google's crash reporting service: it writes each recorded
// exception to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics
{
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance()
    {
        return instance;
    }

    public void recordException(Throwable throwable)
    {
        Log.e("FirebaseCrashlytics", "recorded exception", throwable);
    }
}
