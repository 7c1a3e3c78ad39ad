package mic.app.gastosdecompras.google;

import static mic.app.gastosdecompras.google.GmailApiTest.OUTBOX;
import static mic.app.gastosdecompras.google.GmailApiTest.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import mic.app.gastosdecompras.R;

/**
 * The start: Robolectric is the phone. It launches GmailApi as Android does from the manifest and
 * answers as a user: it grants GET_ACCOUNTS and picks the account. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGmailApi
{
    @Test
    public void start() throws Exception
    {
        String account = System.getProperty("account");
        GmailApiTest.device(account, System.getProperty("subject"), System.getProperty("body"),
                System.getProperty("attachment", ""));
        GmailApi activity = Robolectric.setupActivity(GmailApi.class);
        GmailApiTest.grant(activity);
        GmailApiTest.pick(activity, account);
        GmailApiTest.awaitResult(activity);

        System.out.println("account: " + text(activity, R.id.textEmail));
        System.out.println("message: " + text(activity, R.id.textMessage));
        System.out.println("button: " + text(activity, R.id.buttonClose));
        for(File mail : OUTBOX.listFiles())
        {
            System.out.println("== " + mail + "\n" + Files.readString(mail.toPath()));
        }
    }
}
