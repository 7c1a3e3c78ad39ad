/*
 * Sends one mail through the Gmail API from the user's Google account to that same account,
 * showing progress and the outcome in a small dialog-style screen. onCreate loads the account,
 * subject, body and attachment path from shared preferences, then checks network, Play services
 * and the accounts permission in that order. Once an account is known, the SendGmail task builds
 * the MIME message and posts it. The account picker, the permission prompt and the consent screen
 * all answer through onActivityResult or onRequestPermissionsResult. The error field, written by
 * both the UI thread and the task, decides whether a send starts, runs or counts as successful.
 */
package mic.app.gastosdecompras.google;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import mic.app.gastosdecompras.R;
import mic.app.gastosdecompras.utils.CustomDialog;
import mic.app.gastosdecompras.utils.Function;
import mic.app.gastosdecompras.utils.NetworkState;

public class GmailApi extends Activity
{
    private final static String TAG = "SEND_MAIL";

    /**
     * Request codes that route each external screen's answer back to the matching case in
     * onActivityResult or onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1001;
    private static final int REQUEST_ACCOUNT_PERMISSION = 1002;
    private static final int REQUEST_AUTHORIZATION = 1003;

    /**
     * Failure codes. finishWithMessage appends any code other than NOT_ERROR to the text it shows.
     */
    private static final int NOT_ERROR = 0;
    private static final int ERROR_OFF_LINE = 101;
    private static final int ERROR_ACCOUNT_NULL = 102;
    private static final int ERROR_NOT_PLAY_SERVICES = 103;
    private static final int ERROR_CREATING_EMAIL = 104;
    private static final int ERROR_SENDING_EMAIL = 105;
    private static final int ERROR_PICKER_ACCOUNT = 107;

    private TextView textEmail;
    private TextView textMessage;
    private String userAccount;
    private TextView textChangeAccount;
    private Button buttonClose;

    private SharedPreferences preferences;
    private GoogleAccountCredential credential;
    private Function func;
    private CustomDialog customDialog;
    private ProgressBar progressAction;
    private String subject;
    private String body;
    /**
     * Path of a file to attach. An empty string sends a plain text mail with no attachment.
     */
    private String attachment;
    /**
     * Stays NOT_ERROR until a step fails, or until the consent screen answers. A new send started
     * from the account picker only runs while it is still NOT_ERROR.
     */
    private int error = NOT_ERROR;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_connection);

        customDialog = new CustomDialog(this);
        func = new Function(this);
        preferences = func.getSharedPreferences();

        // Null when no account has been stored yet, which makes verifyUserAccount open the picker
        // instead of sending.
        userAccount = preferences.getString("mail_user_account", null);
        credential = createGoogleCredential();
        // The app name is used only when the key is absent. After resetProperties the key holds
        // "", so the subject loads as empty.
        subject = preferences.getString("mail_subject", func.getstr(R.string.app_name));
        body = preferences.getString("mail_body", "");
        attachment = preferences.getString("mail_attachment", "");

        progressAction = findViewById(R.id.progressAction);
        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);
        textChangeAccount = findViewById(R.id.textChangeAccount);
        buttonClose = findViewById(R.id.buttonClose);

        textMessage.setText(R.string.message_gmail_01);
        textChangeAccount.setVisibility(View.GONE);
        buttonClose.setVisibility(View.GONE);

        textChangeAccount.setOnClickListener(v -> requestAccountPicker());
        buttonClose.setOnClickListener(v -> finish());

        // Each failed check shows its message and returns, so nothing later in the chain runs.
        // Only when both pass does verifyPermission start the permission and account steps.
        if(!isOnline())
        {
            finishWithMessage(func.getstr(R.string.message_gmail_03), ERROR_OFF_LINE);
            return;
        }

        if(!isGooglePlayServicesAvailable())
        {
            finishWithMessage(func.getstr(R.string.message_gmail_05), ERROR_NOT_PLAY_SERVICES);
            return;
        }
        verifyPermission();
    }
    //...........................................................................................
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_ACCOUNT_PERMISSION:
                // An empty grantResults array does not count as a denial, so it falls to the else
                // branch and opens the picker.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                {
                    //foi dado um não para a permissão de conta.
                    finishWithMessage(func.getstr(R.string.message_gmail_09), ERROR_ACCOUNT_NULL);
                    // Runs after the message is shown, so the screen already shows
                    // ERROR_ACCOUNT_NULL when this dialog appears.
                    customDialog.dialogPermission(REQUEST_ACCOUNT_PERMISSION);
                }
                else
                {
                    //escolher a conta
                    func.toast(R.string.message_gmail_08);
                    requestAccountPicker();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //...........................................................................................
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_ACCOUNT_PICKER:
                if(resultCode == RESULT_OK)
                {
                    // A RESULT_OK answer without data changes nothing, so the screen keeps
                    // whatever it showed before.
                    if(data != null)
                    {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        this.userAccount = accountName;
                        // Stored so a later launch finds the account in onCreate and sends without
                        // opening the picker.
                        preferences.edit().putString("mail_user_account", accountName).apply();
                        credential.setSelectedAccountName(accountName);
                        Log.i(TAG, "- user has selected account: "+ accountName);
                        // The account is saved either way. A send starts only while no earlier
                        // step has failed, so choosing an account after a failure just stores it.
                        if(error == NOT_ERROR)
                        {
                            new SendGmail().execute();
                        }
                    }
                }
                else
                {
                    //saiu da janela sem escolher a conta.
                    Log.i(TAG, "- user has not selected any account.");
                    // Once the picker is closed without a choice, this text is set on the
                    // change-account link, which finishWithMessage then makes visible.
                    textChangeAccount.setText(R.string.spinner_account);
                    finishWithMessage(func.getstr(R.string.message_gmail_09), ERROR_ACCOUNT_NULL);
                }
                break;
            case REQUEST_AUTHORIZATION:
                // If the user declines the consent screen, the picker reopens so another account
                // can be chosen. Once consent is given, the pending mail is sent again.
                error = NOT_ERROR;
                if(resultCode != RESULT_OK)
                {
                    requestAccountPicker();
                }
                else
                {
                    new SendGmail().execute();
                }
                break;
        }
    }
    //...........................................................................................
    private void requestAccountPicker()
    {
        Log.i(TAG, "requestAccountPicker()");
        try
        {
            // The chooser intent comes from the credential, and its answer returns as
            // REQUEST_ACCOUNT_PICKER.
            Intent intent = credential.newChooseAccountIntent();
            startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
        }
        catch (ActivityNotFoundException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "error: "+e.getMessage());
            // Without a picker activity there is no way to get an account, so the screen ends with
            // ERROR_PICKER_ACCOUNT.
            finishWithMessage("requestAccountPicker() -> "+e.getMessage(), ERROR_PICKER_ACCOUNT);
        }

    }
    //...........................................................................................
    private boolean isOnline()
    {
        return new NetworkState(this).isOnline();
    }
    //...........................................................................................
    private boolean isGooglePlayServicesAvailable()
    {
        Log.i(TAG, "isGooglePlayServicesAvailable()");
        try
        {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
            // Any status other than SUCCESS returns false. The resolution dialog is shown only
            // when the library reports the problem as user-resolvable.
            if (connectionStatusCode != ConnectionResult.SUCCESS)
            {
                if (apiAvailability.isUserResolvableError(connectionStatusCode))
                {
                    apiAvailability.getErrorDialog(this, connectionStatusCode, 9000).show();
                }
                return false;
            }
        }
        catch (StackOverflowError e)
        {
            // After a StackOverflowError is recorded, the method falls through to true, so the
            // check counts as passed.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "Error: "+ e.getMessage());
        }
        return true;
    }
    //...........................................................................................
    @SuppressLint("InlinedApi")
    private void verifyPermission()
    {
        Log.i(TAG, "verifyPermission()");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Log.i(TAG, "Android is superior to 6.0");
            // On Android 6.0 and later GET_ACCOUNTS must be granted at run time. The answer to the
            // request arrives in onRequestPermissionsResult.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = {Manifest.permission.GET_ACCOUNTS};
                ActivityCompat.requestPermissions(this, permissions, REQUEST_ACCOUNT_PERMISSION);
            }
            else
            {
                Log.i(TAG, "- permission to get accounts is granted.");
                verifyUserAccount();
            }
        }
        else
        {
            Log.i(TAG, "- android is lower to 6.0, no permission is required.");
            verifyUserAccount();
        }
    }
    //...........................................................................................
    private void verifyUserAccount()
    {
        Log.i(TAG, "verifyUserAccount()");
        // The stored account must be set on the credential before the task runs, because the Gmail
        // client takes its token from it.
        if(userAccount != null)
        {
            Log.i(TAG, "- userAccount: "+ userAccount);
            credential.setSelectedAccountName(userAccount);
            new SendGmail().execute();
        }
        else
        {
            requestAccountPicker();
        }
    }
    //...........................................................................................
    private GoogleAccountCredential createGoogleCredential()
    {
        Log.i(TAG, "createGoogleCredential()");
        // Only the send scope is requested, so this credential can post mail but not read it.
        List<String> scopes = new ArrayList<>(Collections.singletonList(GmailScopes.GMAIL_SEND));
        GoogleAccountCredential googleCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), scopes);
        // Backoff policy the credential uses when it retries getting a token.
        googleCredential.setBackOff(new ExponentialBackOff());

        return googleCredential;
    }
    //...........................................................................................
    private void finishWithMessage(String message, int error)
    {
        // This does not close the screen. It records the code, which later checks in
        // onActivityResult and doInBackground read, and shows the result with the change-account
        // link and the close button.
        this.error = error;
        if(this.error != NOT_ERROR)
        {
            // For example, message "X" with ERROR_OFF_LINE becomes "X", a blank line, then
            // "code:101".
            message += "\n\ncode:"+ error;
        }
        textMessage.setText(message);
        textChangeAccount.setVisibility(View.VISIBLE);
        // Success labels the button as OK. Any failure labels it as close, and both choices finish
        // the activity.
        buttonClose.setText((this.error == NOT_ERROR)? R.string.button_ok : R.string.button_close);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }
    //*******************************************************************************************
    private class SendGmail extends AsyncTask<Void, Long, Boolean>
    {
        private String message;

        SendGmail()
        {
            // The constructor runs on the thread that creates the task. Every caller here is on
            // the UI thread, so the view can be touched.
            textEmail.setText(userAccount);
        }
        //...........................................................................................
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            Log.i(TAG, "SendGmail().execute(): "+ userAccount);
            // A new transport and Gmail client are built on each run, using the credential whose
            // account was set before the task started.
            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

            Gmail gmailService = new Gmail.Builder(transport, jsonFactory, credential)
                    .setApplicationName(func.getstr(R.string.app_name))
                    .build();

            MimeMessage mimeMessage = createEmail(subject, body, attachment);
            // A mail that could not be built is not sent, so its failure keeps ERROR_CREATING_EMAIL.
            if(error == NOT_ERROR)
            {
                sendMessage(gmailService, mimeMessage);
            }
            // Each path that starts a send does so while error is NOT_ERROR, so the result
            // reflects only failures set during this run or set meanwhile on the UI thread.
            return (error == NOT_ERROR);
        }
        //...........................................................................................
        @Override
        protected void onCancelled()
        {
            // A cancelled task clears the stored mail fields and closes the screen without showing
            // a result.
            resetProperties();
            finish();
        }
        //...........................................................................................
        @Override
        protected void onPostExecute(Boolean success)
        {
            // Nothing is shown if the screen is already closing or the task was cancelled.
            if(!isFinishing() && !isCancelled())
            {
                if(success)
                {
                    message = func.getstr(R.string.message_gmail_02);
                    finishWithMessage(message, NOT_ERROR);
                }
                else
                {
                    // This code is never set inside the task, only on the UI thread. When it is
                    // present, the stored account is cleared so the next launch asks for one
                    // again.
                    if(error == ERROR_ACCOUNT_NULL)
                    {
                        preferences.edit().putString("mail_user_account", null).apply();
                        textChangeAccount.setText(R.string.spinner_account);
                        finishWithMessage(func.getstr(R.string.message_gmail_09), ERROR_ACCOUNT_NULL);
                    }
                    else
                    {
                        finishWithMessage(message, error);
                    }
                    // Only the stored preferences are cleared on failure, not the in-memory
                    // subject, body and attachment, so a resend after consent still uses the
                    // values loaded in onCreate.
                    resetProperties();
                }
            }
        }
        //...........................................................................................
        private MimeMessage createEmail(String subject, String body, String attachment)
        {
            Log.i(TAG, "createEmail()");
            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props, null);
            MimeMessage email = new MimeMessage(session);

            try
            {
                // Sender and recipient are both the selected account, so the mail goes to the
                // user's own inbox.
                String from = userAccount;
                String to = userAccount;

                email.setFrom(new InternetAddress(from));
                email.addRecipient(MimeMessage.RecipientType.TO, new InternetAddress(to));
                email.setSubject(subject);
                email.setText(body);

                // With an attachment, the plain text set above is replaced by a multipart body:
                // the text first, then the file, named after the file's own name.
                if(!attachment.isEmpty())
                {
                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setContent(body, "text/plain");

                    Multipart multipart = new MimeMultipart();
                    multipart.addBodyPart(messageBodyPart);

                    File file = new File(attachment);
                    messageBodyPart = new MimeBodyPart();
                    DataSource source = new FileDataSource(file);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(file.getName());
                    multipart.addBodyPart(messageBodyPart);
                    email.setContent(multipart);
                }
            }
            catch (MessagingException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                // The partly built message is still returned. doInBackground sees
                // ERROR_CREATING_EMAIL and skips sending.
                error = ERROR_CREATING_EMAIL;
                message = "createEmail() -> MessagingException: "+ e;
            }
            return email;
        }
        //...........................................................................................
        private void sendMessage(Gmail service, MimeMessage email)
        {
            Log.i(TAG, "sendMessage()");
            try
            {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The whole MIME message, headers included, is serialized to bytes, and the Gmail
                // API takes those bytes in its raw field once they are encoded.
                email.writeTo(buffer);
                byte[] bytes = buffer.toByteArray();

                Message message = new Message();
                message.setRaw(getEncodeEmail(bytes));

                // "me" tells the Gmail API to use the account that the credential is authorized
                // for.
                message = service.users().messages().send("me", message).execute();
                Log.i(TAG,"id: "+ message.getId());
                Log.i(TAG,"message: "+ message.toPrettyString());
            }
            catch (UserRecoverableAuthIOException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                // Nothing was sent. The consent screen's result returns to onActivityResult as
                // REQUEST_AUTHORIZATION.
                startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                // The code is set after the consent screen is launched, so onPostExecute shows
                // this failure with code 105 while consent is pending. The consent result then
                // resets error to NOT_ERROR.
                error = ERROR_SENDING_EMAIL;
                message = "Recoverable Authorization Error: "+ e.getMessage();
            }
            catch (MessagingException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                error = ERROR_SENDING_EMAIL;
                message = "sendMessage() -> MessagingException: "+ e;
            }
            catch (IOException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                error = ERROR_SENDING_EMAIL;
                message = "sendMessage() -> IOException: "+ e;
            }
            catch (IllegalArgumentException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                error = ERROR_SENDING_EMAIL;
                message = "sendMessage() -> IllegalArgumentException: "+ e;
            }
        }
        //...........................................................................................
        private String getEncodeEmail(byte[] bytes)
        {
            // When this call returns true, the standard Base64 alphabet is used with padding and
            // no line breaks. Otherwise the URL-safe path is chosen by API level.
            if(func.isHuaweiCompilation())
            {
                return android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
            }
            // From API 28 the library's URL-safe encoder is tried, which leaves out padding. Below
            // that the manual path keeps the trailing "=".
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)? getEncodeBase64URLSafeString(bytes) : getEncodeBase64(bytes);
        }
        //...........................................................................................
        private String getEncodeBase64URLSafeString(byte[] bytes)
        {
            try
            {
                return Base64.encodeBase64URLSafeString(bytes);
            }
            catch (NoSuchMethodError e)
            {
                // If the runtime library lacks this method, the manual encoding is used. For
                // example, bytes 0xFB 0xFF encode as "+/8=", which becomes "-_8=".
                return getEncodeBase64(bytes);
            }
        }
        //...........................................................................................
        private String getEncodeBase64(byte[] bytes)
        {
            //base64 com os caracteres trocados para a forma segura em URL.
            return new String(Base64.encodeBase64(bytes)).replace('+', '-').replace('/', '_');
        }
        //...........................................................................................
        private void resetProperties()
        {
            Log.i(TAG, "resetProperties()");
            // Empty strings, not removed keys, so the next onCreate reads "" for the subject and
            // not the app name.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("mail_subject", "");
            editor.putString("mail_body", "");
            editor.putString("mail_attachment", "");
            editor.apply();
        }
    }
}
