/*
 * Builds and shows, over the activity given at construction, the dialog that follows a denied
 * permission. Its positive button opens this app's page in the system settings, and its negative
 * button only closes the dialog.
 */
package mic.app.gastosdecompras.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import mic.app.gastosdecompras.R;

public class CustomDialog
{
    private final Activity activity;

    public CustomDialog(Activity activity)
    {
        this.activity = activity;
    }
    //...........................................................................................
    /**
     * Shown after the user denied a permission: the app's settings page, where it can be granted,
     * returns to the activity with requestCode.
     */
    public void dialogPermission(int requestCode)
    {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.message_permission)
                .setPositiveButton(R.string.button_settings, (dialog, which) -> {
                    // The package URI names this app, so the details page is its own; GmailApiTest
                    // expects package:mic.app.gastosdecompras.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    // Started for a result, so the activity gets requestCode back in
                    // onActivityResult when the user returns from settings.
                    activity.startActivityForResult(intent, requestCode);
                })
                .setNegativeButton(R.string.button_close, null)
                .show();
    }
}
