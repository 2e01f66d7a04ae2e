/*
 * Presents a contact form, checks its fields, and delivers the message either by posting it to a
 * remote mailer or by handing it to an installed email app. The click listener set in
 * initializeView runs checkData first, then picks the path from the config flag and a connectivity
 * check. sendMailRemote falls back to sendMailLocal when no endpoint is stored, on an unrecognised
 * reply or on any caught error. A successful send hides the form scroller and shows the sent
 * layout: the remote path does this on an ok reply, the local one in onActivityResult. The
 * recipient address and station name come from the launching intent and are kept in static fields
 * that both paths read.
 */
package net.lanmetia.playeractivity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera.BuildConfig;
import net.lanmetia.radyobandera._Config;
import net.lanmetia.utilities.CheckConnection;
import net.lanmetia.utilities.GetThis;
import net.lanmetia.utilities.Mailer;
import net.lanmetia.utilities.UserEmailFetcher;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMail extends AppCompatActivity{

    private EditText name, subject, email, message, phone;
    private Button send;
    /**
     * Static, so these hold the values from the most recent intent read by any instance;
     * initializeView reads them again on every call, including after a configuration change.
     */
    private static String contact_email, station_name;
    private LinearLayout sentLayout;
    private ScrollView sv;
    /**
     * Holds the success code from the last remote reply, which is compared against a fixed set of
     * strings to choose the outcome.
     */
    public String results;
    /**
     * A single dialog is reused across sends: showProgressDialog creates it once, and whichever
     * path finishes the send closes it.
     */
    public ProgressDialog pDialog;
    private GetThis gt;
    public UserEmailFetcher ue;
    private TextView toolbarTitle;
    private _Config conf;
    private AQuery aq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt = new GetThis(getApplicationContext());
        // The theme is applied before setContentView so that the inflated views pick it up.
        setTheme(gt.getTheme());
        setContentView(R.layout.radio_sendmail);

        initializeView();

    }

    private void initializeView() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        overridePendingTransition(R.anim.slide_finish_in, R.anim.slide_finish_out);

        ue = new UserEmailFetcher();
        conf = new _Config();
        aq = new AQuery(getApplicationContext());

        name = findViewById(R.id.sendmailName);
        subject = findViewById(R.id.sendmailSubject);
        email = findViewById(R.id.sendmailEmail);
        phone = findViewById(R.id.sendmailPhone);
        message = findViewById(R.id.sendmailMessage);
        send = findViewById(R.id.sendmailSend);
        send.setBackgroundResource(gt.getButtonTheme());
        sentLayout = findViewById(R.id.suggestionSentLayout);
        sv = findViewById(R.id.sendmailScroller);

        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(getString(R.string.title_activity_send_mail));
        toolbarTitle.setSelected(true);
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/arial.otf");
        toolbarTitle.setTypeface(custom_font, Typeface.NORMAL);


        Intent intent = getIntent();
        // Either extra can be null if the caller leaves it out; string concatenation in the send
        // methods then writes it as the text null.
        contact_email = intent.getStringExtra("contact_email");
        station_name = intent.getStringExtra("station_name");

        // Prefilling the user's address is best effort; on any failure the field keeps its
        // inflated content and the error is only printed.
        try {
            email.setText(ue.getEmail(SendMail.this));
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Validate the form, then send
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (checkData()) {
                    // The config flag selects the HTTP mailer; otherwise the device's mail app is
                    // used with no network check at all.
                    if (conf.getREMOTE_MAILER()) {

                        if (connection()) {
                            sendMailRemote();
                        }else{
                            Toast.makeText(SendMail.this, "Problem with the server. Please try again later!", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        sendMailLocal();
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Field text and the visibility of both layouts are captured first, because setContentView
        // replaces every view and the new views start from the layout defaults.
        String strName = name.getText().toString();
        String strEmail = email.getText().toString();
        String strPhone = phone.getText().toString();
        String strSubject = subject.getText().toString();
        String strMessage = message.getText().toString();
        int scrollerVisibility = sv.getVisibility();
        int sentVisibility = sentLayout.getVisibility();

        setContentView(R.layout.radio_sendmail);
        // initializeView re-reads the intent extras and prefills the email field, so the typed
        // email is put back afterwards.
        initializeView();

        name.setText(strName);
        email.setText(strEmail);
        phone.setText(strPhone);
        subject.setText(strSubject);
        message.setText(strMessage);

        name.setText(strName);
        sv.setVisibility(scrollerVisibility);
        sentLayout.setVisibility(sentVisibility);

        Log.d("OnConfig", "yes");
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, so after finish the home press still falls through to the
                // superclass handler.
                this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields in form order and stops at the first problem, focusing that field and
     * showing a toast. Phone is optional: an empty phone goes straight to the message check, while
     * a filled one must pass isValidPhoneNumber first, so both branches end with the same message
     * requirement. Only an exact empty string counts as missing; for example, a name made only of
     * spaces passes.
     */
    public boolean checkData() {

        if ("".equals(name.getText().toString())) {

            name.requestFocus();
            Toast.makeText(this, "Name Required", Toast.LENGTH_SHORT).show();
            return false;
        } else if ("".equals(email.getText().toString())) {

            email.requestFocus();
            Toast.makeText(this, "Email Required", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!isEmailValid(email.getText().toString())) {

            email.requestFocus();
            Toast.makeText(this, "Email Invalid", Toast.LENGTH_SHORT).show();
            return false;

        } else if ("".equals(subject.getText().toString())) {
            subject.requestFocus();
            Toast.makeText(this, "Subject Required", Toast.LENGTH_SHORT).show();
            return false;

        } else if(!"".equals(phone.getText().toString())){

            if(!isValidPhoneNumber(phone.getText().toString())){

                phone.requestFocus();
                Toast.makeText(this, "Invalid Phone Number", Toast.LENGTH_SHORT).show();
                return false;

            }else if ("".equals(message.getText().toString())) {

                message.requestFocus();
                Toast.makeText(this, "Message Required", Toast.LENGTH_SHORT).show();
                return false;

            } else {

                return true;
            }
        }else if ("".equals(message.getText().toString())) {

            message.requestFocus();
            Toast.makeText(this, "Message Required", Toast.LENGTH_SHORT).show();
            return false;

        } else {

            return true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public boolean isEmailValid(String email) {

        // The local part is runs of letters, digits, underscores and dashes joined by dots. The
        // domain is alphanumeric labels ending in a letters-only label of at least two characters.
        // A domain with no dot fails, and so does one containing a dash.
        String regExpn =
                "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        CharSequence inputStr = email;

        // The pattern is compiled on every call, and matches() requires the whole string to fit,
        // not just a substring of it.
        Pattern pattern = Pattern.compile(regExpn);
        Matcher matcher = pattern.matcher(inputStr);

        if (matcher.matches())
            return true;
        else
            return false;
    }

    private static boolean isValidPhoneNumber(String phone)
    {
        // Empty input is rejected before the platform's general phone pattern is tried, and that
        // pattern allows separators such as spaces and dashes between digits.
        return !TextUtils.isEmpty(phone) && Patterns.PHONE.matcher(phone).matches();
    }

    /**
     * Builds the message with a footer naming the app, its version and the station, then posts the
     * form fields to an endpoint URL taken from stored settings. When no endpoint and no developer
     * email are stored, it goes straight to the local path. Otherwise the request runs on a timer
     * thread, and the JSON reply decides which dialog or layout follows.
     */
    public void sendMailRemote(){
        showProgressDialog("Sending Email");

        // Progress is shown before the remote/local decision, so the local fallback path closes it
        // before the mail app opens.
        byte[] data = Base64.decode(gt.getThisString("suggestion_hash", ""), Base64.DEFAULT);

        // The stored value is Base64 text, and decoding it rebuilds the URL with the platform
        // default charset; an empty stored value yields an empty URL.
        final String pubUrl = new String(data);
        // The body is HTML, with bold labels and a store link built from the package name, and it
        // is sent unchanged in the message field.
        String msgToSend = "" + message.getText()  + "<br/><br/><hr/>This message was sent using <a href=\"https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() + "\"><b>" + gt.getThisString("name",getString(R.string.app_name).toString()) + "<b/></a> App for Android.<br/><b>App Version:</b> " + BuildConfig.VERSION_NAME + "<br/><b>Origin:</b>" + station_name + "->Send Mail";


        Map params = new HashMap();
        params.put("name", name.getText().toString());
        params.put("email", email.getText().toString());
        params.put("subject", subject.getText().toString());
        params.put("phone", phone.getText().toString());
        params.put("message", msgToSend);
        params.put("to", contact_email);
        params.put("toname", gt.getThisString("name",getString(R.string.app_name)));

        Log.i("name", name.getText().toString());
        Log.i("email", email.getText().toString());
        Log.i("subject", subject.getText().toString());
        Log.i("phone", phone.getText().toString());
        Log.i("message", msgToSend);
        Log.i("to", contact_email);
        Log.i("toname", gt.getThisString("name",getString(R.string.app_name)));

        Log.i("URL",pubUrl);

        // The local fallback needs both stored values to be empty; the progress dialog opened
        // above is closed before the mail app is launched.
        if("".equals(gt.getThisString("suggestion_hash", "")) && "".equals(gt.getThisString("developer_email", ""))){

            pDialog.dismiss();
            sendMailLocal();

        }else{
            // Each value is encoded, so an '&' or '=' typed by the user cannot split or shift the
            // fields.
            final String datas = "name=" + Uri.encode(name.getText().toString()) + "&email=" + Uri.encode(email.getText().toString()) + "&subject=" + Uri.encode(subject.getText().toString()) + "&phone=" + Uri.encode(phone.getText().toString()) + "&message=" + Uri.encode(msgToSend) + "&to=" + Uri.encode(contact_email) + "&toname=" + Uri.encode(gt.getThisString("name",getString(R.string.app_name)));

            // The 200 ms timer moves the blocking get() off the UI thread; calling get() on the
            // main thread would freeze the screen until the request finishes. The timer runs this
            // one task, so its thread ends with it.
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();

                            try {
                                // Mailer receives the URL and the encoded body, and get() blocks
                                // this timer thread until the request yields its string. That
                                // string must be a JSON object whose response object holds a
                                // success string; anything else throws JSONException and ends in
                                // the catch below.
                                JSONObject json = new JSONObject(new Mailer(SendMail.this).execute(pubUrl, datas).get());

                                results = json.getJSONObject("response").getString("success");

                                // Dismissal happens here on the timer thread before any branch, so
                                // the dialog is closed whatever the outcome; an exception closes
                                // it in the catch below.
                                if(pDialog != null) {
                                    try{pDialog.dismiss();

                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }

                                // Each known code maps to a fixed dialog, and ok swaps the form
                                // for the sent layout on the UI thread. Any other code, such as a
                                // misspelt one, falls back to the local mail app.
                                if("ok".equals(results)){
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            sv.setVisibility(View.GONE);
                                            sentLayout.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }else if("emailbanned".equals(results)){
                                    showDialog("Error", "Your email has been banned!");
                                }else if("invalidemail".equals(results)){
                                    showDialog("Invalid","Required valid email!");
                                }else if("failed".equals(results)){
                                    showDialog("Failed to send","Please try again later!");
                                }else if("notsent".equals(results)){
                                    showDialog("Failed to send","There's a problem with the server at the moment. Please try again later.");
                                }else if("ipbanned".equals(results)){
                                    showDialog("Failed to send","Your IP has been banned.");
                                }else if("error".equals(results)){
                                    showDialog("Data Error","Your entry could not be processed!");
                                }else{
                                    sendMailLocal();
                                }

                            } catch (JSONException | InterruptedException | ExecutionException | NullPointerException e) {
                                e.printStackTrace();
                                // sendMailLocal starts an activity from this background thread;
                                // every failure path closes the dialog and ends in the local
                                // client.
                                if(pDialog != null) {
                                    pDialog.dismiss();
                                }
                                sendMailLocal();
                            }
                        }
                    }, 200);
        }

    }


    /**
     * Hands the message to any app that handles message/rfc822. The recipient is written as the
     * station name followed by the address in angle brackets, and the subject gets the station
     * name in brackets, so station X with subject Hello becomes [X] Hello. The HTML body is
     * converted to styled text for EXTRA_TEXT, so mail apps that keep spans show the bold labels
     * and the link.
     */
    public void sendMailLocal() {

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Unlike the remote body, this one begins with a bold Messages label.
        String msgToSend = "<b>Messages:</b><br/>" + message.getText()  + "<br/><br/><hr/>This message was sent using <a href=\"https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName() + "\"><b>" + gt.getThisString("name",getString(R.string.app_name).toString()) + "<b/></a> App for Android.<br/><b>App Version:</b> " + BuildConfig.VERSION_NAME + "<br/><b>Origin:</b>" + station_name + "->Send Mail";
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{station_name + " <" + contact_email + ">"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + station_name + "] " + subject.getText().toString());
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""+ msgToSend));
        try {
            // Starting the app for a result with request code 1234 is what lets onActivityResult
            // switch to the sent layout when the user returns.
            startActivityForResult(emailIntent, 1234);
        } catch (ActivityNotFoundException e) {
            // Also reached from the mail timer thread, so the toast is shown on the UI thread
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SendMail.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // resultCode is not checked, so any return from the mail app under this request code is
        // shown as sent.
        if (requestCode == 1234) {
            sv.setVisibility(View.GONE);
            sentLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Delegates the check to CheckConnection with the application context; a false result makes
     * the click handler show a server toast instead of sending.
     */
    public boolean connection(){
        CheckConnection cc = new CheckConnection();
        return cc.checkNow(getApplicationContext());
    }

    public void showDialog(final String title, final String message){

        // Also called from the mail timer thread, so build the dialog on the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SendMail.this);
                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("OK", null)
                        .show();
            }
        });

    }

    /**
     * Reuses one dialog for each activity instance and appends an ellipsis to the text, so Sending
     * Email is shown as Sending Email... The back button can cancel the dialog, but a touch
     * outside it cannot. show runs in finally, so the dialog is still shown even when setting its
     * options throws, as long as it was created.
     */
    public void showProgressDialog(String name) {

        try{


            if (pDialog == null) {
                pDialog = new ProgressDialog(SendMail.this);
            }

            pDialog.setMessage(name + "...");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setCancelable(true);

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            pDialog.show();
        }

    }

}
