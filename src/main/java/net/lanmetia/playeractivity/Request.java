/*
 * Collects a song request (name, email, optional phone and message) and delivers it either by
 * posting it to a remote mailer URL or by handing it to an installed email app. initializeView
 * binds the form, prefills the email from UserEmailFetcher and wires the send button. On send,
 * checkData validates the form, then _Config's REMOTE_MAILER flag and a connection check choose
 * sendMailRemote or sendMailLocal. sendMailRemote posts on a timer thread and falls back to
 * sendMailLocal when settings are missing, the reply is unknown or an error occurs. Either success
 * path hides the form scroller and shows the sent layout.
 */
package net.lanmetia.playeractivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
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

public class Request extends AppCompatActivity{
	private GetThis gt;
	private AQuery aq;
	private _Config conf;
	private EditText name, email, phone, message;
	private Button send;
	private UserEmailFetcher ue;
	public ProgressDialog pDialog;
	/**
	 * The recipient address and station name come from the "request_email" and "station_name"
	 * intent extras, and both go into the outgoing message.
	 */
	private String request_email, station_name;
	/**
	 * The request date, formatted as month-day-year with two digits each, is set once in onCreate
	 * and used in every subject line.
	 */
	String date;
	/**
	 * Holds response.success from the last remote reply; its value decides which outcome the timer
	 * task shows.
	 */
	public String results;
	private LinearLayout sentLayout;
	private ScrollView sv;
	private TextView toolbarTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gt = new GetThis(getApplicationContext());
		setTheme(gt.getTheme());
		setContentView(R.layout.radio_request);

		initializeView();

		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy");
		date = sdf.format(calendar.getTime());

		Log.d("REQUEST","Rotate");
	}

	private void initializeView(){
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(null);
		overridePendingTransition(R.anim.slide_finish_in, R.anim.slide_finish_out);

		ue = new UserEmailFetcher();
		name = findViewById(R.id.requestName);
		email = findViewById(R.id.requestEmail);
		phone = findViewById(R.id.requestPhone);
		message = findViewById(R.id.requestMessage);
		send = findViewById(R.id.requestSend);
		send.setBackgroundResource(gt.getButtonTheme());

		Intent intent = getIntent();
		request_email = intent.getStringExtra("request_email");
		station_name = intent.getStringExtra("station_name");

		toolbarTitle = findViewById(R.id.toolbarTitle);
		toolbarTitle.setText(getString(R.string.title_activity_request));
		toolbarTitle.setSelected(true);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.otf");
		toolbarTitle.setTypeface(tf, Typeface.NORMAL);
		// Prefilling the email is best effort: any exception from the fetcher leaves the field as
		// the layout left it.
		try{
			email.setText(ue.getEmail(this));
		}catch(Exception e){
			e.printStackTrace();
		}

		sentLayout = findViewById(R.id.requestSentLayout);
		sv = findViewById(R.id.requestScroller);

		conf = new _Config();
		aq = new AQuery(getApplicationContext());
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation runs first; if it fails, checkData has already focused the bad field
				// and shown a toast, so nothing is sent.
				if(checkData()) {
					if (conf.getREMOTE_MAILER()) {
						// When remote mailing is on but there is no connection, only a toast is
						// shown; the local email route is not offered.
						if (connection()) {
							sendMailRemote();
						} else {
							Toast.makeText(Request.this, "Problem with the server. Please try again later!", Toast.LENGTH_SHORT).show();
						}
					} else {
						sendMailLocal();
					}
				}
			}
		});
	}

	/**
	 * The layout is not inflated again, so the text already typed stays in the fields; the email
	 * that initializeView prefills is put back.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String typedEmail = email.getText().toString();
		initializeView();
		email.setText(typedEmail);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, so only one toast
	 * appears. Phone is optional: an empty phone passes, while typed text must match the platform
	 * phone pattern, so "abc" fails and "555 0100" passes.
	 */
	public boolean checkData(){
		if("".equals(name.getText().toString())) {
			name.requestFocus();
			Toast.makeText(Request.this, "Name Required", Toast.LENGTH_SHORT).show();
			return false;
		}else if("".equals(email.getText().toString())) {
			email.requestFocus();
			Toast.makeText(Request.this, "Email Required", Toast.LENGTH_SHORT).show();
			return false;
		} else if(!isEmailValid(email.getText().toString())){
			email.requestFocus();
			Toast.makeText(Request.this, "Email Invalid", Toast.LENGTH_SHORT).show();
			return false;
		}else if(!"".equals(phone.getText().toString()) && !isValidPhoneNumber(phone.getText().toString())){
			phone.requestFocus();
			Toast.makeText(Request.this, "Invalid Phone Number", Toast.LENGTH_SHORT).show();
			return false;
		}else if("".equals(message.getText().toString())){
			message.requestFocus();
			Toast.makeText(Request.this, "Message Required", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public boolean isEmailValid(String email){
		String regExpn =
				"^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(regExpn);
		Matcher matcher = pattern.matcher(inputStr);

		return matcher.matches();
	}

	/**
	 * Empty or null input is rejected before the platform phone pattern is tried; checkData calls
	 * this only for non-empty text.
	 */
	private static boolean isValidPhoneNumber(String target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return android.util.Patterns.PHONE.matcher(target).matches();
		}
	}

	public void sendMailRemote(){
		showProgressDialog("Sending Request");
		// The stored suggestion_hash is Base64 text that decodes to the URL the form is posted to.
		byte[] hash = Base64.decode(gt.getThisString("suggestion_hash", ""), Base64.DEFAULT);
		final String pubUrl = new String(hash);
		// The user's message is HTML-escaped, then an HTML footer with the store link, app name,
		// version and origin station is appended.
		String msg = TextUtils.htmlEncode(message.getText().toString())+"<br/><br/><hr/>This message was sent using <a href=\"https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()+"\"><b>"+gt.getThisString("name", getString(R.string.app_name).toString())+"<b/></a> App for Android.<br/><b>App Version:</b> "+BuildConfig.VERSION_NAME+"<br/><b>Origin:</b>"+station_name+"->Request";
		Map<String, String> params = new HashMap<>();
		params.put("name" , name.getText().toString());
		params.put("email", email.getText().toString());
		params.put("subject", "Song Request ("+date+")");
		params.put("phone", phone.getText().toString());
		params.put("message", msg);
		params.put("to", request_email);
		params.put("toname", gt.getThisString("name", getString(R.string.app_name)));

		Log.i("name", name.getText().toString());
		Log.i("email", email.getText().toString());
		Log.i("phone", phone.getText().toString());
		Log.i("message", msg);
		Log.i("to", request_email);
		Log.i("toname", gt.getThisString("name", getString(R.string.app_name)));
		Log.i("URL", pubUrl);

		// When neither a suggestion_hash nor a developer_email value is stored, there is nowhere
		// to post. The progress dialog is closed and the email app route is used instead.
		if ("".equals(gt.getThisString("suggestion_hash", ""))&&"".equals(gt.getThisString("developer_email", ""))) {
			pDialog.dismiss();
			sendMailLocal();
		}else{
			// The body is form-encoded by hand, with each value passed through encodeParam, so an
			// & or = inside a name or message cannot split the fields.
			final String datas = "name=" + encodeParam(name.getText().toString()) +
					"&email=" + encodeParam(email.getText().toString()) +
					"&subject=" + encodeParam("Song Request ("+date+")") +
					"&phone=" + encodeParam(phone.getText().toString()) +
					"&message=" + encodeParam(msg) +
					"&to=" + encodeParam(request_email) +
					"&toname=" + encodeParam(gt.getThisString("name", getString(R.string.app_name)));
			final Timer t = new Timer();
			// Runs on a timer thread after 200 ms. The blocking get() on the Mailer therefore does
			// not stall the UI thread. The timer runs this one task, so its thread ends with it.
			t.schedule(
				new java.util.TimerTask() {
					@Override
					public void run() {
						t.cancel();

						try {
							// The reply is expected to be JSON whose response object has a success
							// string; a missing key or non-JSON text throws and ends in the catch
							// below.
							JSONObject J = new JSONObject(new Mailer(Request.this).execute(pubUrl, datas).get());
							results = J.getJSONObject("response").getString("success");

							if (pDialog != null) {
								try {
									pDialog.dismiss();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							// Only "ok" switches to the sent layout, and it does so on the UI
							// thread because views must not be touched from the timer thread.
							if ("ok".equals(results)) {
								Request.this.runOnUiThread(new Runnable() {
									public void run() {
										sv.setVisibility(View.GONE);
										sentLayout.setVisibility(View.VISIBLE);
									}
								});

							} else if ("emailbanned".equals(results)) {
								showDialog("Error", "Your email has been banned!");
							} else if("invalidemail".equals(results)){
								showDialog("Invalid", "Required valid email!");
							} else if ("failed".equals(results)) {
								showDialog("Failed to send", "Please try again later!");
							} else if ("notsent".equals(results)) {
								showDialog("Failed to send", "There's a problem with the server at the moment. Please try again later.");
							} else if ("ipbanned".equals(results)) {
								showDialog("Failed to send", "Your IP has been banned.");
							} else if ("error".equals(results)) {
								showDialog("Data Error", "Your entry could not be processed!");
							}else{
								// Any success value not listed above is treated as unknown, and
								// the request is handed to the email app instead.
								sendMailLocal();
							}
						} catch (JSONException | InterruptedException | ExecutionException | NullPointerException e) {
							// Parse, wait and null failures all lead to the same recovery: close
							// the dialog and fall back to the email app.
							e.printStackTrace();
							if (pDialog != null) {
								pDialog.dismiss();
							}
							sendMailLocal();
						}
					}
				}, 200
			);
		}
	}

	/**
	 * Percent-encodes one value as UTF-8 for the form body; for example, "a b&c" becomes
	 * "a+b%26c". A null value becomes the text "null" through String.valueOf. Java always supports
	 * UTF-8, so the wrapped exception is not expected.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public void sendMailLocal(){
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// Here the phone number is written into the message body, because the intent carries only
		// the recipient, subject and text.
		String msg = "<b>Messages:</b><br/>"+TextUtils.htmlEncode(message.getText().toString())+"<br/><br/><b>Phone:</b> "+TextUtils.htmlEncode(phone.getText().toString())+"<br/><br/><hr/>This message was sent using <a href=\"https://play.google.com/store/apps/details?id="+getApplicationContext().getPackageName()+"\"><b>"+gt.getThisString("name", getString(R.string.app_name).toString())+"<b/></a> App for Android.<br/><b>App Version:</b> "+BuildConfig.VERSION_NAME+"<br/><b>Origin:</b>"+station_name+"->Request";
		emailIntent.setType("message/rfc822");
		// The recipient is formatted as "Station Name <address>", using the stored name or else
		// the app name.
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{gt.getThisString("name", getString(R.string.app_name)) + " <" + request_email + ">"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + gt.getThisString("name", getString(R.string.app_name)) + "] Song Request (" + date + ")");
		emailIntent.putExtra(Intent.EXTRA_TEXT,	Html.fromHtml("" + msg));

		try {
			// Starting for a result means that returning from the mail app triggers
			// onActivityResult with request code 12345.
			startActivityForResult(emailIntent, 12345);
		} catch (android.content.ActivityNotFoundException ex) {
			// Also reached from the timer thread, so the toast is shown on the UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(Request.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so coming back from the mail app by any route shows the
		// sent layout.
		if(requestCode == 12345){
			sv.setVisibility(View.GONE);
			sentLayout.setVisibility(View.VISIBLE);
		}
	}

	public boolean connection(){
		CheckConnection conn = new CheckConnection();
		return conn.checkNow(getApplicationContext());
	}

	public void showDialog(final String title, final String msg){
		// May be called from the timer thread, so the dialog is built on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(Request.this);
				builder.setTitle(title);
				builder.setMessage(msg);
				builder.setPositiveButton("OK", null);

				builder.show();
			}
		});
	}

	/**
	 * Reuses one ProgressDialog across sends and only updates its message, so "Sending Request"
	 * shows as "Sending Request...". show() sits in finally, so it is attempted even if the setup
	 * calls throw.
	 */
	public void showProgressDialog(String msg){
		try {
			if (pDialog == null) {
				pDialog = new ProgressDialog(this);
			}
			pDialog.setMessage(msg + "...");
			pDialog.setCanceledOnTouchOutside(false);
			pDialog.setCancelable(true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			pDialog.show();
		}
	}
}
