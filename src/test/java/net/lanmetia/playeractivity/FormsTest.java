/*
 * Tests the SendMail and Request form activities. Each test opens a form with a station name and
 * recipient extra, fills it through view ids and clicks its send button. Each test stores the
 * endpoint as Base64 under "suggestion_hash", and the form posts url-encoded fields there. The
 * JSON "success" code decides the outcome: "ok" shows the sent panel, known error codes show an
 * alert dialog, and other replies or an unreachable server start a mail app for result (or show a
 * toast when none exists). Field checks and rotation are covered too, and the shared server is
 * shut down after each test.
 */
package net.lanmetia.playeractivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.lanmetia.AppHost;
import net.lanmetia.radyobandera.R;
import net.lanmetia.utilities.GetThis;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    private static final String ME = "me@example.org";
    private static final String TO = "station@example.org";
    /**
     * View ids in the order fill() takes its values. The mail form has five fields including a
     * subject; the request form has four because it builds its own subject.
     */
    private static final int[] MAIL = {R.id.sendmailName, R.id.sendmailEmail, R.id.sendmailSubject,
            R.id.sendmailPhone, R.id.sendmailMessage};
    private static final int[] REQUEST = {R.id.requestName, R.id.requestEmail, R.id.requestPhone,
            R.id.requestMessage};

    private final MockWebServer server = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void sendMailPostsTheFormToTheStoredUrlAndShowsTheSentPanel() throws Exception {
        // The shadow account supplies the address the form prefills into its email field, which is
        // checked next.
        shadowOf(AccountManager.get(AppHost.app())).addAccount(new Account(ME, "com.example"));
        serve("ok");
        Activity form = open(SendMail.class).get();
        assertEquals(ME, text(form, R.id.sendmailEmail));
        // Passing null keeps the prefilled email. "Rock & Roll" shows that the mail form
        // percent-encodes spaces and ampersands as %20 and %26.
        fill(form, "Ann", null, "Hello", "555-0100", "Rock & Roll");
        send(form);
        AppHost.waitFor(() -> shown(form, R.id.suggestionSentLayout));
        assertEquals(View.GONE, form.findViewById(R.id.sendmailScroller).getVisibility());
        RecordedRequest post = server.takeRequest();
        assertEquals("POST /mail", post.getMethod() + " " + post.getPath());
        String body = post.getBody().readUtf8();
        // The body goes on after these fields with to, toname and possibly more. So only the known
        // prefix and the recipient part are pinned.
        assertTrue(body, body.startsWith("name=Ann&email=" + Uri.encode(ME) + "&subject=Hello&phone=555-0100&message=Rock%20%26%20Roll"));
        assertTrue(body, body.contains("&to=" + Uri.encode(TO) + "&toname="));
    }

    @Test
    public void songRequestPostsUrlEncodedFieldsAndShowsTheSentPanel() throws Exception {
        shadowOf(AccountManager.get(AppHost.app())).addAccount(new Account(ME, "com.example"));
        serve("ok");
        Activity form = open(Request.class).get();
        assertEquals(ME, text(form, R.id.requestEmail));
        fill(form, "Ann", null, "555-0100", "Play jazz");
        send(form);
        AppHost.waitFor(() -> shown(form, R.id.requestSentLayout));
        assertEquals(View.GONE, form.findViewById(R.id.requestScroller).getVisibility());
        RecordedRequest post = server.takeRequest();
        assertEquals("POST /mail", post.getMethod() + " " + post.getPath());
        // The request form makes its own subject from today's date in MM-dd-yy form. It also
        // appends a line-break tag to the message; this body uses + for spaces, unlike the mail
        // form.
        String subject = "Song Request (" + new SimpleDateFormat("MM-dd-yy").format(new Date()) + ")";
        String body = post.getBody().readUtf8();
        assertTrue(body, body.startsWith("name=Ann&email=" + enc(ME) + "&subject=" + enc(subject)
                + "&phone=555-0100&message=Play+jazz%3Cbr%2F%3E"));
        assertTrue(body, body.contains("&to=" + enc(TO) + "&toname="));
    }

    @Test
    public void formChecksStopTheSendAtTheFirstBadField() throws Exception {
        // Only the URL is stored and no reply is queued, since a failing check must stop before
        // anything is posted.
        serve();
        // Each row holds the field values and then the expected toast, where null means checkData
        // passes. The rows show that name, email presence, email format and subject are checked in
        // that order. A phone number is checked only when it is not empty.
        checks(open(SendMail.class).get(), new String[][] {
                {"", ME, "Hi", "", "Text", "Name Required"},
                {"Ann", "", "Hi", "", "Text", "Email Required"},
                {"Ann", "me@", "Hi", "", "Text", "Email Invalid"},
                {"Ann", ME, "", "", "Text", "Subject Required"},
                {"Ann", ME, "Hi", "555-0100", "", "Message Required"},
                {"Ann", ME, "Hi", "abc", "Text", "Invalid Phone Number"},
                {"Ann", ME, "Hi", "", "", "Message Required"},
                {"Ann", ME, "Hi", "", "Text", null}});
        checks(open(Request.class).get(), new String[][] {
                {"", ME, "", "Song", "Name Required"},
                {"Ann", "", "", "Song", "Email Required"},
                {"Ann", "me@", "", "Song", "Email Invalid"},
                {"Ann", ME, "abc", "Song", "Invalid Phone Number"},
                {"Ann", ME, "", "", "Message Required"},
                {"Ann", ME, "", "Song", null}});
    }

    @Test
    public void serverCodesShowTheirMessagesInADialog() throws Exception {
        String[][] codes = {{"emailbanned", "Your email has been banned!"},
                {"invalidemail", "Required valid email!"}, {"failed", "Please try again later!"},
                {"notsent", "There's a problem with the server at the moment. Please try again later."},
                {"ipbanned", "Your IP has been banned."}, {"error", "Your entry could not be processed!"}};
        serve();
        // Both forms reuse one valid fill. Each send consumes the next queued reply. The wait
        // matches the latest dialog by its message text, so a dialog left from the previous code
        // cannot satisfy it.
        for (Activity form : new Activity[] {valid(SendMail.class), valid(Request.class)}) {
            for (String[] code : codes) {
                server.enqueue(reply(code[0]));
                send(form);
                AppHost.waitFor(() -> {
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d instanceof AlertDialog
                            && code[1].equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
                });
            }
            // After every error code, neither the sent panel nor a mail app has appeared.
            assertFalse(shown(form, form instanceof Request ? R.id.requestSentLayout : R.id.suggestionSentLayout));
            assertNull(shadowOf(form).getNextStartedActivityForResult());
        }
    }

    @Test
    public void mailAppTakesOverWhenTheServerCannotAnswerAndItsResultShowsTheSentPanel() throws Exception {
        // A server is started and shut down at once, to get a URL whose connections fail.
        MockWebServer down = new MockWebServer();
        down.start();
        String downUrl = down.url("/mail").toString();
        down.shutdown();
        // For each form, four sends are traced, each ending in the mail app: with the stored value
        // from hash(""), on the unknown code "later", on a non-JSON HTML body, and on the
        // unreachable URL.
        for (Class<? extends Activity> type : Arrays.asList(SendMail.class, Request.class)) {
            // Request starts the mail app with request code 12345 and SendMail with 1234; mailApp
            // checks the code.
            int code = type == Request.class ? 12345 : 1234;
            hash("");
            Activity form = valid(type);
            send(form);
            mailApp(form, code);
            serve();
            server.enqueue(reply("later"));
            server.enqueue(new MockResponse().setBody("<html>busy</html>"));
            for (int i = 0; i < 2; i++) {
                send(form);
                mailApp(form, code);
            }
            hash(downUrl);
            send(form);
            Intent mail = mailApp(form, code);
            // A cancelled result with the matching request code still shows the sent panel.
            shadowOf(form).receiveResult(mail, Activity.RESULT_CANCELED, null);
            assertTrue(shown(form, code == 1234 ? R.id.suggestionSentLayout : R.id.requestSentLayout));
        }
    }

    @Test
    public void withoutAMailAppAnUnknownReplyEndsInAToast() throws Exception {
        // With checkActivities on, starting an activity that nothing resolves throws. So the
        // ACTION_SEND finds no mail app and the form falls back to a toast.
        shadowOf(AppHost.app()).checkActivities(true);
        // Two "later" replies are queued, one per form in the loop.
        serve("later", "later");
        for (Class<? extends Activity> type : Arrays.asList(SendMail.class, Request.class)) {
            Activity form = valid(type);
            // Clearing toasts makes the wait see only this form's toast.
            ShadowToast.reset();
            send(form);
            AppHost.waitFor(() -> "There are no email clients installed.".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void rotationKeepsTheTypedTextAndTheSentPanel() throws Exception {
        // An account is present, but a different email is typed, so the check after rotation shows
        // the typed value survives instead of the prefill.
        shadowOf(AccountManager.get(AppHost.app())).addAccount(new Account(ME, "com.example"));
        ActivityController<SendMail> controller = open(SendMail.class);
        Activity form = controller.get();
        fill(form, "Ann", "other@example.org", "Hello", "555-0100", "More jazz");
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("Ann|Hello|555-0100|More jazz", text(form, R.id.sendmailName) + "|" + text(form, R.id.sendmailSubject)
                + "|" + text(form, R.id.sendmailPhone) + "|" + text(form, R.id.sendmailMessage));
        send(form);
        // An OK result with code 1234 shows the sent panel before the second configuration change.
        // That change must keep the panel shown and the scroller gone.
        shadowOf(form).receiveResult(mailApp(form, 1234), Activity.RESULT_OK, null);
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertTrue(shown(form, R.id.suggestionSentLayout));
        assertEquals(View.GONE, form.findViewById(R.id.sendmailScroller).getVisibility());
        assertEquals("other@example.org", text(form, R.id.sendmailEmail));
        // For the request form only the typed email is checked across a configuration change.
        ActivityController<Request> request = open(Request.class);
        fill(request.get(), "Ann", "other@example.org", "555-0100", "Play jazz");
        request.configurationChange();
        assertEquals("other@example.org", text(request.get(), R.id.requestEmail));
    }

    /**
     * Rows expecting null call checkData directly instead of clicking send, so a passing row never
     * posts. Failing rows click send and compare the latest toast. The final check proves no row
     * opened any dialog, not even a progress dialog.
     */
    private void checks(Activity form, String[][] cases) {
        for (String[] c : cases) {
            fill(form, c);
            String expected = c[c.length - 1];
            if (expected == null) {
                assertTrue(form instanceof Request ? ((Request) form).checkData() : ((SendMail) form).checkData());
            } else {
                send(form);
                assertEquals(expected, ShadowToast.getTextOfLatestToast());
            }
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * Replies are queued first, then the server URL is stored for the form to read.
     */
    private void serve(String... codes) throws Exception {
        for (String code : codes) {
            server.enqueue(reply(code));
        }
        hash(server.url("/mail").toString());
    }

    /**
     * Stores the URL as Base64 of its bytes without line wraps, the form the send path reads from
     * "suggestion_hash".
     */
    private static void hash(String url) {
        new GetThis(AppHost.app()).saveThisString("suggestion_hash", Base64.encodeToString(url.getBytes(), Base64.NO_WRAP));
    }

    /**
     * Builds the JSON shape {"response":{"success":code}} that the forms read their outcome from.
     */
    private static MockResponse reply(String code) {
        return new MockResponse().setBody("{\"response\":{\"success\":\"" + code + "\"}}");
    }

    /**
     * The forms read the recipient from differently named extras: request_email for Request and
     * contact_email for SendMail. TO must then appear in the posted to= field.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        Intent intent = new Intent(AppHost.app(), type).putExtra("station_name", "Radio One")
                .putExtra(type == Request.class ? "request_email" : "contact_email", TO);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * The smallest fill that passes every check: the phone is left empty on both forms.
     */
    private static Activity valid(Class<? extends Activity> type) {
        Activity form = open(type).get();
        if (type == Request.class) {
            fill(form, "Ann", ME, "", "Song");
        } else {
            fill(form, "Ann", ME, "Hi", "", "Text");
        }
        return form;
    }

    /**
     * A null value skips its field so existing text stays. Values beyond the id count, like the
     * expected toast at the end of a checks row, are ignored.
     */
    private static void fill(Activity form, String... values) {
        int[] ids = form instanceof Request ? REQUEST : MAIL;
        for (int i = 0; i < ids.length; i++) {
            if (values[i] != null) {
                ((TextView) form.findViewById(ids[i])).setText(values[i]);
            }
        }
    }

    private static void send(Activity form) {
        form.findViewById(form instanceof Request ? R.id.requestSend : R.id.sendmailSend).performClick();
    }

    /**
     * Waits for the mail app to be started and checks action, MIME type and request code in one
     * string, e.g. "android.intent.action.SEND message/rfc822 1234". It also checks that the
     * progress dialog was closed before the handover, and returns the intent so a test can feed
     * back a result.
     */
    private static Intent mailApp(Activity form, int code) throws InterruptedException {
        ShadowActivity shadow = shadowOf(form);
        AppHost.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND + " message/rfc822 " + code,
                started.intent.getAction() + " " + started.intent.getType() + " " + started.requestCode);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        return started.intent;
    }

    private static boolean shown(Activity form, int id) {
        return form.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * URLEncoder writes spaces as +, matching the request form's body. The mail-form test uses
     * Uri.encode, which gives %20.
     */
    private static String enc(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
