// Stand-in for Google Play services' GoogleAuthUtil, as GoogleAccountCredential calls it: a fresh
// OAuth token for a Google account that is on the device, and none for any other.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleAuthUtil
{
    private static final String TAG = "GoogleAuthUtil";

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException
    {
        for(Account account : AccountManager.get(context).getAccountsByType("com.google"))
        {
            if(account.name.equals(accountName))
            {
                Log.i(TAG, "token for " + accountName + ", " + scope);
                return UUID.randomUUID().toString();
            }
        }
        throw new GoogleAuthException("No Google account " + accountName + " on this device");
    }

    public static void clearToken(Context context, String token)
    {
        Log.i(TAG, "cleared token " + token);
    }
}
