/*
 * Drives the GmailApi activity end to end under Robolectric. Each test builds a device with a
 * Google account, Play services and the mail fields in preferences, and starts the activity. It
 * then gives the user's answers to the permission request and the account picker, and runs the
 * main looper until a result shows. Sent mail is read back from the outbox that GmailServer
 * writes. Each failure is checked by the code that ends the message and by the close button
 * finishing the activity. The helpers are static so that StartGmailApi can run the same flow.
 */
package mic.app.gastosdecompras.google;

import static android.Manifest.permission.GET_ACCOUNTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.google.android.gms.auth.GoogleAuthUtil;

import gmail.GmailServer;
import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.utils.Function;

@RunWith(RobolectricTestRunner.class)
public class GmailApiTest
{
    /**
     * GmailServer stores each message it accepts in this folder as an .eml file; the tests count
     * and parse these files to see what was sent.
     */
    static final File OUTBOX = new File("target/outbox");
    private static final String ACCOUNT = "user@gmail.com";

    private Application app;
    private SharedPreferences preferences;

    /**
     * The phone of a run: the Gmail stand-in, the Google account and Play services on the device,
     * and the mail fields in the app's preferences, as its other screens store them.
     */
    static Application device(String account, String subject, String body, String attachment) throws Exception
    {
        // start creates the server only once per JVM, so later calls reuse the same server and
        // outbox; it also makes the folder, so listFiles below does not return null.
        GmailServer.start(OUTBOX);
        // The outbox is emptied for each device, which is why each test can expect 0 or 1 files.
        for(File file : OUTBOX.listFiles())
        {
            file.delete();
        }
        Application app = RuntimeEnvironment.getApplication();
        // The type com.google matches the picker's filter and the accounts that
        // GoogleAuthUtil.getToken searches, so only such an account can get a token.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
        // With the com.google.android.gms package installed, GoogleApiAvailability reports
        // success; missingPlayServicesGives103 removes the package again.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // apply writes to disk later but updates the in-memory preferences at once, so the
        // activity started next already reads these values.
        new Function(app).getSharedPreferences().edit().putString("mail_subject", subject)
                .putString("mail_body", body).putString("mail_attachment", attachment).apply();
        return app;
    }

    /** The user grants GET_ACCOUNTS when asked. */
    static void grant(GmailApi activity)
    {
        // Confirms that the activity really asked for GET_ACCOUNTS before the test answers as the
        // user.
        assertEquals(GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted in the shadow first, so later permission checks agree with the
        // granted result that is delivered next.
        shadowOf(activity.getApplication()).grantPermissions(GET_ACCOUNTS);
        activity.onRequestPermissionsResult(1002, new String[]{GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The user picks the account in the picker, or leaves it with null. */
    static void pick(GmailApi activity, String account)
    {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picker must be the platform's account chooser; only the component is compared, so
        // the intent's extras are not checked.
        assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null).getComponent(), picker.getComponent());
        // A null account means the user backed out and gives RESULT_CANCELED; otherwise the result
        // is RESULT_OK with the name under KEY_ACCOUNT_NAME, as the chooser returns it.
        Intent data = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        shadowOf(activity).receiveResult(picker, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** Runs the main looper until done holds, for at most 30 seconds. */
    static void await(BooleanSupplier done) throws InterruptedException
    {
        // 600 rounds with a 50 ms sleep give the 30 second cap. The loop stops early once done
        // holds, and on a timeout it simply returns, so the caller's assertions show how far the
        // run got.
        for(int i = 0; i < 600 && !done.getAsBoolean(); i++)
        {
            // Idling runs the work posted to the main thread, and the sleep gives other threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Waits until the dialog shows its result and its button. */
    static GmailApi awaitResult(GmailApi activity) throws InterruptedException
    {
        // The test takes the close button becoming visible as the sign that an outcome, success or
        // failure, is on screen.
        await(() -> activity.findViewById(R.id.buttonClose).getVisibility() == View.VISIBLE);
        return activity;
    }

    static String text(Activity activity, int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception
    {
        // No attachment is set, which is what keeps the mail plain text unless a test sets one.
        app = device(ACCOUNT, "Expenses", "The month's list", "");
        // CONSENT_PENDING is static, so it is emptied before each test; otherwise one test's
        // pending consent would carry into the next.
        GoogleAuthUtil.CONSENT_PENDING.clear();
        preferences = new Function(app).getSharedPreferences();
    }

    private GmailApi sendWithStoredAccount(String account) throws InterruptedException
    {
        // With an account stored and GET_ACCOUNTS already granted, the test expects a send with no
        // permission request and no picker.
        preferences.edit().putString("mail_user_account", account).apply();
        shadowOf(app).grantPermissions(GET_ACCOUNTS);
        // setupActivity runs create, start and resume; the helper then waits for the outcome.
        return awaitResult(Robolectric.setupActivity(GmailApi.class));
    }

    private void assertFailure(Activity activity, int code)
    {
        // The whole message text is the assertion's failure message, so a wrong code shows the
        // full text; a failure must end with a blank line and code:N.
        assertTrue(text(activity, R.id.textMessage), text(activity, R.id.textMessage).endsWith("\n\ncode:" + code));
        assertEquals(app.getString(R.string.button_close), text(activity, R.id.buttonClose));
        // On failure, clicking the button must finish the activity.
        activity.findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedAccountSendsTheMailWithItsAttachment() throws Exception
    {
        // A real file makes the mail multipart: the body comes first, then the file, named by the
        // last segment of its path.
        File file = new File("target/report.txt");
        Files.write(file.toPath(), "milk;2.50".getBytes());
        preferences.edit().putString("mail_attachment", file.getPath()).apply();

        GmailApi activity = sendWithStoredAccount(ACCOUNT);

        assertEquals(app.getString(R.string.message_gmail_02), text(activity, R.id.textMessage));
        assertEquals(app.getString(R.string.button_ok), text(activity, R.id.buttonClose));
        assertEquals(ACCOUNT, text(activity, R.id.textEmail));
        // Exactly one .eml file is expected, and JavaMail parses it; a session built from empty
        // Properties is enough for parsing only.
        File[] sent = OUTBOX.listFiles();
        assertEquals(1, sent.length);
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(sent[0]));
        // The same account is expected as both sender and recipient.
        assertEquals(ACCOUNT, mail.getFrom()[0].toString());
        assertEquals(ACCOUNT, mail.getAllRecipients()[0].toString());
        assertEquals("Expenses", mail.getSubject());
        Multipart parts = (Multipart)mail.getContent();
        assertEquals("The month's list", parts.getBodyPart(0).getContent());
        assertEquals("report.txt", parts.getBodyPart(1).getFileName());
        assertEquals("milk;2.50", new String(parts.getBodyPart(1).getInputStream().readAllBytes()));
        // After a success the mail fields stay in preferences, unlike the failed send with code
        // 105, which blanks them.
        assertEquals("Expenses", preferences.getString("mail_subject", null));
        assertEquals(file.getPath(), preferences.getString("mail_attachment", null));
    }

    @Test
    public void mailWithoutAttachmentIsPlainText() throws Exception
    {
        sendWithStoredAccount(ACCOUNT);
        MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new FileInputStream(OUTBOX.listFiles()[0]));
        // With no attachment, getContent gives the body as a String instead of a Multipart.
        assertEquals("The month's list", mail.getContent());
    }

    @Test
    public void pickedAccountIsStoredAndSends() throws Exception
    {
        GmailApi activity = Robolectric.setupActivity(GmailApi.class);
        grant(activity);
        // A toast with message_gmail_08 is expected right after the grant, before the picker
        // answers.
        assertEquals(app.getString(R.string.message_gmail_08), ShadowToast.getTextOfLatestToast());
        pick(activity, ACCOUNT);
        awaitResult(activity);

        // The picked account is saved under mail_user_account, the same key that
        // sendWithStoredAccount presets.
        assertEquals(ACCOUNT, preferences.getString("mail_user_account", null));
        assertEquals(app.getString(R.string.message_gmail_02), text(activity, R.id.textMessage));
        assertEquals(1, OUTBOX.listFiles().length);
    }

    @Test
    public void leavingThePickerGives102AndALaterPickOnlyStoresTheAccount() throws Exception
    {
        // Because the permission is granted in advance, the picker opens at once, without a
        // permission request.
        shadowOf(app).grantPermissions(GET_ACCOUNTS);
        GmailApi activity = Robolectric.setupActivity(GmailApi.class);
        pick(activity, null);
        // Cancelling the picker must give message_gmail_09 followed by code 102.
        assertTrue(text(activity, R.id.textMessage).startsWith(app.getString(R.string.message_gmail_09)));
        assertFailure(activity, 102);

        // Choosing an account afterwards through textChangeAccount must only store it: one idle
        // runs its result, and the outbox stays empty.
        activity.findViewById(R.id.textChangeAccount).performClick();
        pick(activity, ACCOUNT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ACCOUNT, preferences.getString("mail_user_account", null));
        assertEquals(0, OUTBOX.listFiles().length);
    }

    @Test
    public void deniedPermissionGives102AndOffersTheAppSettings()
    {
        GmailApi activity = Robolectric.setupActivity(GmailApi.class);
        // Only the denied result is delivered; the permission stays ungranted in the shadow.
        activity.onRequestPermissionsResult(1002, new String[]{GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFailure(activity, 102);

        // The latest dialog must be the one with message_permission, and its positive button must
        // open the app-details settings page for this package.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_permission), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:mic.app.gastosdecompras", settings.getDataString());
    }

    @Test
    public void offlineGives101()
    {
        // A null active network is what NetworkState.isOnline reads as offline.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFailure(Robolectric.setupActivity(GmailApi.class), 101);
    }

    @Test
    public void missingPlayServicesGives103()
    {
        // Without the Play services package the activity must fail with code 103 and keep Play
        // services' error dialog showing.
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gms");
        assertFailure(Robolectric.setupActivity(GmailApi.class), 103);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void sendAwaitingConsentIsNoSuccessAndGoesOutOnceConsentIsGiven() throws Exception
    {
        // With the account pending, GoogleAuthUtil.getToken throws UserRecoverableAuthException
        // with the consent intent instead of returning a token.
        GoogleAuthUtil.CONSENT_PENDING.add(ACCOUNT);
        GmailApi activity = sendWithStoredAccount(ACCOUNT);
        // While consent is pending, the outcome is code 105 and no mail is sent.
        assertTrue(text(activity, R.id.textMessage).endsWith("\n\ncode:105"));
        assertEquals(0, OUTBOX.listFiles().length);

        GoogleAuthUtil.CONSENT_PENDING.remove(ACCOUNT);
        // The account leaves the pending set before the consent screen returns RESULT_OK, so the
        // token request that follows succeeds.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        String sent = app.getString(R.string.message_gmail_02);
        // The button is already visible from the failure, so the test waits for the text to turn
        // into the success message instead.
        await(() -> sent.equals(text(activity, R.id.textMessage)));
        assertEquals(sent, text(activity, R.id.textMessage));
        assertEquals(1, OUTBOX.listFiles().length);
    }

    @Test
    public void unbuildableMailGives104() throws Exception
    {
        // An account name holding two comma-separated addresses still gets a token, yet no mail
        // can be built from it, which must give code 104.
        String twoAddresses = "user@gmail.com, other@gmail.com";
        shadowOf(AccountManager.get(app)).addAccount(new Account(twoAddresses, "com.google"));
        assertFailure(sendWithStoredAccount(twoAddresses), 104);
    }

    @Test
    public void failedSendGives105AndClearsTheMailFields() throws Exception
    {
        // A missing attachment file must make the send fail with 105, and the subject, body and
        // attachment preferences are then set to empty strings.
        preferences.edit().putString("mail_attachment", "target/missing.txt").apply();
        assertFailure(sendWithStoredAccount(ACCOUNT), 105);
        assertEquals(0, OUTBOX.listFiles().length);
        assertEquals("", preferences.getString("mail_subject", null));
        assertEquals("", preferences.getString("mail_body", null));
        assertEquals("", preferences.getString("mail_attachment", null));
    }

    @Test
    public void missingPickerGives107()
    {
        shadowOf(app).grantPermissions(GET_ACCOUNTS);
        // checkActivities(true) makes starting an activity that has no handler fail, here the
        // account chooser, which must give code 107.
        shadowOf(app).checkActivities(true);
        assertFailure(Robolectric.setupActivity(GmailApi.class), 107);
    }
}
