// Stand-in for Google Play services' GoogleAuthUtil, as GoogleAccountCredential calls it: a fresh
// OAuth token for a Google account that is on the device, and none for any other. An account whose
// user has not yet consented to the scope gets the consent screen's intent instead.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class GoogleAuthUtil
{
    private static final String TAG = "GoogleAuthUtil";
    /** Accounts whose user has not yet consented; only the tests fill and empty it. */
    public static final Set<String> CONSENT_PENDING = new HashSet<>();

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException
    {
        for(Account account : AccountManager.get(context).getAccountsByType("com.google"))
        {
            if(account.name.equals(accountName))
            {
                if(CONSENT_PENDING.contains(accountName))
                {
                    throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.auth.CONSENT"));
                }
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
