/*
 * Bundles small helpers bound to one context: the default shared preferences, where screens keep
 * values such as the mail fields, resource strings, long toasts and a resource flag that marks the
 * build. Each call reads through the context held at construction, and none of them caches a
 * result.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import mic.app.gastosdecompras.R;

/**
 * Helpers that the app's screens share: its preferences, its strings and toasts.
 */
public class Function
{
    private final Context context;

    public Function(Context context)
    {
        this.context = context;
    }
    //...........................................................................................
    public SharedPreferences getSharedPreferences()
    {
        // Each call asks PreferenceManager again, but it returns the same default file for the
        // package, so edits made through one Function instance are seen by every other.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    //...........................................................................................
    public String getstr(int id)
    {
        return context.getString(id);
    }
    //...........................................................................................
    public void toast(int id)
    {
        Toast.makeText(context, id, Toast.LENGTH_LONG).show();
    }
    //...........................................................................................
    public boolean isHuaweiCompilation()
    {
        // True only in the build published on Huawei's store.
        return context.getResources().getBoolean(R.bool.huawei_compilation);
    }
}
