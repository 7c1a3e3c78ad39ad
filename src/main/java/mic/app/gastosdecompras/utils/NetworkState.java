/*
 * Answers whether the device has an active network that is connected, using ConnectivityManager.
 */
package mic.app.gastosdecompras.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState
{
    private final Context context;

    public NetworkState(Context context)
    {
        this.context = context;
    }
    //...........................................................................................
    public boolean isOnline()
    {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline; GmailApiTest sets it
        // to null to get code 101.
        return info != null && info.isConnected();
    }
}
