/*
 * Shows the player screen for one radio station and drives playback through a bound
 * MainRadioService. Station details arrive as string extras on the launching intent.
 * initialiazeView reads them into fields, builds the ordered list of non-empty stream URLs and
 * wires the play and stop buttons; initializeSocial then turns the same fields into a row of
 * action buttons. When the service connects, the station id is compared with the one saved as
 * oldid in onPause and onDestroy: a match leaves playback alone, a mismatch stops it and may start
 * the new station's first stream. While the screen is resumed, RadioUpdateReceiver turns the
 * service's broadcasts into button states, and java.util.Timer tasks post to the UI thread to
 * rotate toolbar text, swap logo and ads, and count down the sleep and playing timers.
 */
package net.lanmetia.radyobandera;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.lanmetia.adapters.PlayerButtonsAdapter;
import net.lanmetia.services.MainRadioService;
import net.lanmetia.utilities.GetThis;
import net.lanmetia.utilities.ImageLoader;
import net.lanmetia.utilities.StreamServerItem;
import net.lanmetia.utilities.StreamServerMenu;
import net.lanmetia.utilities.TimerActionItem;
import net.lanmetia.utilities.TimerActionMenu;

public class RadioPlayerMain extends AppCompatActivity {
    /**
     * Holds the same action text that onCreate broadcasts as a literal once its setup has
     * finished.
     */
    public static final String LOAD_COMPLETE = "COMPLETE";
    private static String TAG = "RadioPlayerMain";
    public String about;
    public String address;
    private AdView admobAds;
    public LinearLayout ads;
    public LinearLayout adsBanner;
    private AnimationDrawable animationDrawable;
    private AppBarLayout appBarLayout;
    private AudioManager audioManager;
    /**
     * Kept so that onNewIntent can unbind and bind again with the same target.
     */
    public Intent bindIntent;
    /**
     * A copy of the launching intent's extras, handed to setupPlayer along with the first stream.
     * onNewIntent merges new extras on top, so a key that the newer intent lacks keeps its earlier
     * value.
     */
    private Bundle bun;
    public String chat;
    public boolean chat_enable;
    public String contact_email;
    public boolean dj_enable;
    public TimerTask doAsynchronousTask;
    public String donation;
    public String facebook;
    public String facebook_id;
    private HorizontalGridView gridView;
    private GetThis gt;
    /**
     * The intent whose extras initialiazeView reads. onCreate sets it and onNewIntent replaces it.
     */
    public Intent i;
    private ImageLoader imageLoader;
    public String instagram;
    public String logo_url;
    public VideoController mVideoController;
    private ImageView menuActionLoading;
    private ImageView menuActionPlay;
    private ImageView menuActionStop;
    public String mobile;
    public String name;
    public LinearLayout.LayoutParams par;
    public String phone;
    private LinearLayout playerHolder;
    public TextView playerTimer;
    private MainRadioService radioService;
    private RadioUpdateReceiver radioUpdateReceiver;
    public String request_email;
    public boolean schedule_enable;
    /**
     * Non-empty stream URLs in the order stream1 to stream5. Index 0 is the one that the play
     * button and autoplay start. The list is rebuilt from scratch on every initialiazeView call.
     */
    private ArrayList<String> serversLists;
    /**
     * Station id from the intent. onPause and onDestroy save it as oldid, and the next service
     * connection compares against that value.
     */
    public String sid;
    public TextView sleepTimer;
    public LinearLayout sleepTimerHolder;
    public String slogan;
    /**
     * Drawable ids for the action row, appended in a fixed order by initializeSocial. That order
     * is the order in which the buttons appear.
     */
    private ArrayList<Integer> socialIcons;
    private ImageView stationLogo;
    public String stream1;
    public String stream2;
    public String stream3;
    public String stream4;
    public String stream5;
    public String streams;
    private TextView textVolume;
    /**
     * Toolbar ticker timer: startTick creates it when it is null, and stopTick cancels it and sets
     * it back to null.
     */
    public Timer tickerTimer;
    /**
     * Timer for the logo and ad swap. startSwitchAds always replaces it, and stopSwitchAds cancels
     * it.
     */
    public Timer timerAds;
    /**
     * Sleep-timer display timer. updateShutDownTimerDisplay makes a new one on each call, so
     * callers clear the old one first through clearShutDownTimer.
     */
    public Timer timers;
    /**
     * Playing-time display timer. updatePlayTimer cancels the previous one before it creates the
     * next, and onDestroy cancels the last one.
     */
    private Timer playTimer;
    private TextView toolbarNowPlaying;
    private TextView toolbarSlogan;
    private TextView toolbarTitle;
    public String twitter;
    public String twitter_id;
    private SeekBar volumeBar;
    private ImageView volumeMute;
    private ImageView volumeNormalMax;
    private ImageView volumeNormalMid;
    private ImageView volumeNormalMin;
    public String website;
    public String youtube;
    /**
     * Bind callbacks for MainRadioService. onServiceConnected runs on the main thread after each
     * successful bind, including the rebind in onNewIntent, and it decides whether the current
     * playback survives.
     */
    private final ServiceConnection radioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cname, IBinder service) {
            // Replaces the instance created directly in onCreate with the service that binding
            // returned. From here on, button clicks reach the running service.
            radioService = ((MainRadioService.RadioBinder) service).getService();
            // A matching id means the user came back to the station that is already loaded. Only
            // the stream list and the time display are refreshed, so the audio does not restart.
            // For example, leaving station 7 saves oldid 7, and reopening station 7 takes this
            // branch.
            if (gt.getThisString("oldid", "").equals(sid)) {
                radioService.setStreamArray(serversLists);
                updatePlayTimer();
                Log.i(TAG, "Same ID: Continue playing.. Don't setup Player");
            } else {
                // An empty list leaves the service with whatever stream array it already had.
                if (!serversLists.isEmpty()) {
                    radioService.setStreamArray(serversLists);
                }
                // Switching to a different station first stops the old one, so two streams never
                // overlap.
                if (radioService.isPlaying()) {
                    radioService.exoStop();
                    Log.i(TAG, "Radio is Playing force stop");
                }
                // When autoplay has never been stored, it counts as on.
                if (gt.getThisBoolean("autoplay", true)) {
                    // get(0) throws on an empty list. Catching the exception lets the rest of the
                    // connection setup run for a station that has no streams.
                    try {
                        radioService.setupPlayer(serversLists.get(0), bun);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
                updatePlayTimer();
            }
            // Brings the button state in line with the service once the service is reachable.
            initializePlayer();
            // If a sleep timer was left on earlier, the countdown display is restarted against the
            // service's remaining time.
            if ("on".equals(gt.getThisString("timer", ""))) {
                updateShutDownTimerDisplay("SERVICE CONNECTION");
                Log.i("TIMER", "ON");
            }
            Log.i(TAG, "OnServiceConnected");
        }

        public void onServiceDisconnected(ComponentName name) {
            // Other code checks for null before it calls the service, so after a disconnect those
            // calls are skipped.
            radioService = null;
            Log.i(TAG, "onServiceDisconnected");
        }
    };

    /**
     * The intent and its extras are replaced; the station fields are re-read from it in onResume
     * through initialiazeView, and binding again lets onServiceConnected set up the new station.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the new intent as well.
        setIntent(intent);
        this.i = intent;
        this.bun.putAll(intent.getExtras());
        // Unbinding and binding again makes onServiceConnected run once more, now with the new
        // station's fields, so it can stop the old stream and start the new one.
        unbindService(this.radioConnection);
        bindService(this.bindIntent, this.radioConnection, Context.BIND_AUTO_CREATE);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so that the layout inflates with it.
        this.gt = new GetThis(getApplicationContext());
        setTheme(this.gt.getTheme());
        setContentView(R.layout.radio_player);
        this.par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.i = getIntent();
        // radioService is not null from here on. Any call made before onServiceConnected goes to
        // this directly created instance, not to the bound service.
        this.radioService = new MainRadioService();
        try {
            this.bindIntent = new Intent(this, MainRadioService.class);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(this.bindIntent, this.radioConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.imageLoader = new ImageLoader(getApplicationContext());
        // Connection callbacks are posted to the main thread and arrive after onCreate returns, so
        // bun and serversLists are already filled when onServiceConnected reads them.
        this.bun = new Bundle();
        this.bun.putAll(this.i.getExtras());
        // View setup must come before initializeSocial, which reads the fields that
        // initialiazeView fills from the intent.
        initialiazeView();
        initializeSocial();
        initializeVolume();
        initializePlayer();
        updateBannerAds();
        // Uses the same text as LOAD_COMPLETE.
        sendBroadcast(new Intent("COMPLETE"));
    }

    protected void onStart() {
        // The ticker and the ad swap start here and are stopped in onPause.
        startTick();
        setupNativeAds();
        startSwitchAds();
        super.onStart();
    }

    /**
     * Runs every 15 seconds after an initial 15-second delay. Calling it again while the timer
     * exists schedules another task on the same Timer.
     */
    public void startTick() {
        Log.d("Tick", "Started");
        if (this.tickerTimer == null) {
            this.tickerTimer = new Timer();
        }
        this.tickerTimer.schedule(new TimerTask() {
            public void run() {
                Log.d("Tick", "Ticking");
                // The task runs on the Timer's own thread, so all view changes are posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Now playing is the stored nowplaying text, falling back to the slogan
                        // when none is stored. RadioUpdateReceiver writes that value when metadata
                        // arrives.
                        toolbarNowPlaying.setText(gt.getThisString("nowplaying", slogan));
                        toolbarSlogan.setText(slogan);
                        // Until a service is attached, the texts are refreshed but visibility is
                        // left as it is.
                        if (radioService != null) {
                            if (radioService.isPlaying()) {
                                // A visible slogan means it is time to flip to now playing, which
                                // happens only when there is text to show.
                                if (toolbarSlogan.getVisibility() == View.VISIBLE) {
                                    if (!"".equals(toolbarNowPlaying.getText().toString())) {
                                        toolbarNowPlaying.setVisibility(View.VISIBLE);
                                        Log.d("Tick", "Now Playing showing...");
                                    } else {
                                        toolbarNowPlaying.setVisibility(View.GONE);
                                        Log.d("Tick", "Now Playing is empty, hiding....");
                                    }
                                    toolbarSlogan.setVisibility(View.GONE);
                                    Log.d("Tick", "Slogan Hiding...");
                                } else if (!"".equals(toolbarSlogan.getText().toString())) {
                                    toolbarSlogan.setVisibility(View.VISIBLE);
                                    toolbarNowPlaying.setVisibility(View.GONE);
                                    Log.d("Tick", "Slogan Showing...");
                                } else {
                                    toolbarSlogan.setVisibility(View.GONE);
                                    Log.d("Tick", "Slogan Empty. Hiding...");
                                    if (!"".equals(toolbarNowPlaying.getText().toString())) {
                                        toolbarNowPlaying.setVisibility(View.VISIBLE);
                                        Log.d("Tick", "Now Playing showing...");
                                    } else {
                                        toolbarNowPlaying.setVisibility(View.GONE);
                                        Log.d("Tick", "Now Playing Hiding...");
                                    }
                                }
                            } else {
                                // When not playing, only the slogan may show.
                                try {
                                    if (!"".equals(toolbarSlogan.getText().toString())) {
                                        toolbarSlogan.setVisibility(View.VISIBLE);
                                    } else {
                                        toolbarSlogan.setVisibility(View.GONE);
                                    }
                                    toolbarNowPlaying.setVisibility(View.GONE);
                                    Log.d("Tick", "Now Playing Hiding...");
                                } catch (NullPointerException e) {
                                    toolbarSlogan.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                });
            }
        }, 15000, 15000);
    }

    public void stopTick() {
        if (this.tickerTimer != null) {
            this.tickerTimer.cancel();
            this.tickerTimer.purge();
            this.tickerTimer = null;
            // After the ticker stops, the toolbar is left showing the slogan if there is one,
            // never now playing.
            if (!"".equals(this.toolbarSlogan.getText().toString())) {
                this.toolbarSlogan.setVisibility(View.VISIBLE);
            }
            this.toolbarNowPlaying.setVisibility(View.GONE);
            Log.d("Tick", "Killed!");
        }
    }

    private void setupNativeAds() {
        // Native ads need show_native, which counts as "true" when unset, and a non-empty
        // native_id.
        if (!"true".equals(this.gt.getThisString("show_native", "true")) || "".equals(this.gt.getThisString("native_id", ""))) {
            return;
        }
        final FrameLayout container = findViewById(R.id.frameHolder);
        this.mVideoController = new VideoController();
        // Posting runs the code after layout, when the container reports its real width and height
        // instead of 0.
        container.post(new Runnable() {
            public void run() {
                Log.i("TEST", "Layout width : " + container.getWidth());
                Log.i("TEST", "Layout height : " + container.getHeight());
                // Density converts the pixel sizes into dp for AdSize.
                float scale = getResources().getDisplayMetrics().density;
                int width = (container.getWidth() - container.getPaddingLeft()) - container.getPaddingRight();
                int height = (container.getHeight() - container.getPaddingTop()) - container.getPaddingBottom();
                Log.i("TEST", "New Layout width : " + width);
                Log.i("TEST", "New Layout height : " + height);
                // Ad size is derived from the container's free space, capped at 1200
                if (width > 1200 && height > 1200) {
                    new AdSize(1200, 1200);
                } else if (width > 1200) {
                    new AdSize(1200, (int) (height / scale));
                } else if (height > 1200) {
                    new AdSize((int) (width / scale), 1200);
                } else if (width >= 280 && height >= 250) {
                    new AdSize((int) (width / scale), (int) (height / scale));
                } else {
                    stopSwitchAds();
                    Log.i("Native Ads", "Do not show ads because its below the range.");
                    new AdSize(280, 250);
                }
                // Attaches a lifecycle callback that logs when video playback finishes.
                mVideoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                    public void onVideoEnd() {
                        Log.d(TAG, "Video playback is finished.");
                        super.onVideoEnd();
                    }
                });
            }
        });
    }

    public void startSwitchAds() {
        // Uses the same conditions as setupNativeAds, so no swap runs when native ads are off.
        if (!"true".equals(this.gt.getThisString("show_native", "true")) || "".equals(this.gt.getThisString("native_id", ""))) {
            return;
        }
        // Cancelling first guarantees a single swap timer, even when onStart runs more than once.
        stopSwitchAds();
        if (this.timerAds == null) {
            this.timerAds = new Timer();
        }
        this.timerAds.schedule(new TimerTask() {
            public void run() {
                // Swapping happens only at display rotation 0. Each task still fires on schedule
                // in other rotations, but it does nothing.
                if ("portrait".equals(getRotation(getApplicationContext()))) {
                    // adstimer counts ticks while the ad is shown. Starting with the first run at
                    // 20 s, the logo turns into the ad. At 50 s the counter goes from 0 to 1 and
                    // the ad stays. At 80 s the counter is 1, so the logo returns and the counter
                    // resets. The ad therefore shows for 60 s and the logo for 30 s.
                    if (stationLogo.getVisibility() == View.VISIBLE) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adsBanner.setVisibility(View.GONE);
                                stationLogo.setVisibility(View.GONE);
                                ads.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (gt.getThisInt("adstimer") >= 1) {
                                    ads.setVisibility(View.GONE);
                                    adsBanner.setVisibility(View.VISIBLE);
                                    stationLogo.setVisibility(View.VISIBLE);
                                    gt.saveThisInt("adstimer", 0);
                                    return;
                                }
                                gt.saveThisInt("adstimer", gt.getThisInt("adstimer") + 1);
                            }
                        });
                    }
                    Log.d(TAG, "SWITCHED");
                }
            }
        }, 20000, 30000);
    }

    public void stopSwitchAds() {
        if (this.timerAds != null) {
            this.timerAds.cancel();
            this.timerAds.purge();
            this.timerAds = null;
            Log.d(TAG, "SWITCHED STOP");
        }
    }

    /**
     * Maps the display rotation to a label: no rotation is portrait, 90 degrees landscape, 180
     * reverse portrait, anything else reverse landscape.
     */
    public String getRotation(Context context) {
        // Rotation is measured from the display's natural orientation, so rotation 0 always reads
        // as portrait.
        switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation()) {
            case Surface.ROTATION_0:
                return "portrait";
            case Surface.ROTATION_90:
                return "landscape";
            case Surface.ROTATION_180:
                return "reverse portrait";
            default:
                return "reverse landscape";
        }
    }

    private void updateBannerAds() {
        // A banner needs a non-empty banner_id, and show_banner must be exactly "true". Unlike
        // show_native, an unset value here means off.
        if (!"".equals(this.gt.getThisString("banner_id", "")) && "true".equals(this.gt.getThisString("show_banner", ""))) {
            initializeBannerAds();
        } else {
            hideBannerAds();
        }
    }

    private void initializeBannerAds() {
        if (!"".equals(this.gt.getThisString("banner_id", "")) && "true".equals(this.gt.getThisString("show_banner", ""))) {
            try {
                // Hides the native ad container while the banner is active. If the field is not
                // yet set, the view is looked up by id instead.
                if (this.ads.getVisibility() == View.VISIBLE) {
                    this.ads.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                findViewById(R.id.adView).setVisibility(View.GONE);
                e.printStackTrace();
            }
            this.adsBanner.setVisibility(View.VISIBLE);
            // The previous AdView is destroyed before it is replaced, so each call leaves only one
            // live banner.
            if (this.admobAds != null) {
                this.admobAds.destroy();
            }
            this.admobAds = new AdView(this);
            this.admobAds.setAdUnitId(this.gt.getThisString("banner_id", ""));
            this.admobAds.setAdSize(AdSize.SMART_BANNER);
            this.adsBanner.addView(this.admobAds);
            AdRequest adRequest = new AdRequest.Builder().build();
            // Loading is skipped only when both the size and the unit id are missing.
            if (!(this.admobAds.getAdSize() == null && this.admobAds.getAdUnitId() == null)) {
                this.admobAds.loadAd(adRequest);
                Log.d(TAG, "getAdSize:" + this.admobAds.getAdSize());
                Log.d(TAG, "getAdUnitId:" + this.admobAds.getAdUnitId());
            }
            // Clearing the container and adding the view again leaves only the newest AdView
            // inside it.
            this.adsBanner.removeAllViews();
            this.adsBanner.addView(this.admobAds);
        }
    }

    public void hideBannerAds() {
        // Hides the banner container and destroys the current AdView, if there is one.
        this.adsBanner.setVisibility(View.GONE);
        if (this.admobAds != null) {
            this.admobAds.destroy();
        }
    }

    /**
     * Looks up every view, reads the station fields from the intent, rebuilds the stream list and
     * attaches the click listeners. It is called from onCreate, onResume and
     * onConfigurationChanged, so everything here must stay safe to repeat.
     */
    private void initialiazeView() {
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setSupportActionBar(findViewById(R.id.toolbar));
        this.stationLogo = findViewById(R.id.stationLogo);
        this.volumeMute = findViewById(R.id.volumeMute);
        this.volumeNormalMin = findViewById(R.id.volumeNormalMin);
        this.volumeNormalMid = findViewById(R.id.volumeNormalMid);
        this.volumeNormalMax = findViewById(R.id.volumeNormalMax);
        this.menuActionPlay = findViewById(R.id.menuActionPlay);
        this.menuActionStop = findViewById(R.id.menuActionStop);
        this.menuActionLoading = findViewById(R.id.menuActionAnimation);
        // The cast on the next line requires btn_loading to be an animation drawable; any other
        // type throws ClassCastException.
        this.menuActionLoading.setBackgroundResource(R.drawable.btn_loading);
        this.animationDrawable = (AnimationDrawable) this.menuActionLoading.getBackground();
        this.sleepTimer = findViewById(R.id.sleepTimer);
        this.sleepTimer.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/servcount.otf"), Typeface.NORMAL);
        this.playerTimer = findViewById(R.id.playingTimer);
        this.textVolume = findViewById(R.id.textVolume);
        this.toolbarTitle = findViewById(R.id.toolbarTitle);
        this.toolbarSlogan = findViewById(R.id.toolbarSlogan);
        this.toolbarNowPlaying = findViewById(R.id.toolbarNowPlaying);
        this.toolbarNowPlaying.setSelected(true);
        this.adsBanner = findViewById(R.id.adsBanner);
        this.ads = findViewById(R.id.adView);
        this.sleepTimerHolder = findViewById(R.id.sleepTimerHolder);
        this.playerHolder = findViewById(R.id.middleHolder);
        this.appBarLayout = findViewById(R.id.appbar);
        this.playerHolder.setBackgroundResource(this.gt.getGradientTheme());
        this.appBarLayout.setBackgroundResource(this.gt.getGradientTheme());
        // An extra that is not present reads as null.
        this.sid = this.i.getStringExtra("id");
        this.name = this.i.getStringExtra("name");
        this.slogan = this.i.getStringExtra("slogan");
        this.about = this.i.getStringExtra("about");
        this.logo_url = this.i.getStringExtra("image");
        this.address = this.i.getStringExtra("address");
        this.stream1 = this.i.getStringExtra("stream1");
        this.stream2 = this.i.getStringExtra("stream2");
        this.stream3 = this.i.getStringExtra("stream3");
        this.stream4 = this.i.getStringExtra("stream4");
        this.stream5 = this.i.getStringExtra("stream5");
        this.facebook = this.i.getStringExtra("facebook");
        this.facebook_id = this.i.getStringExtra("facebookid");
        this.twitter = this.i.getStringExtra("twitter");
        this.twitter_id = this.i.getStringExtra("twitterid");
        this.instagram = this.i.getStringExtra("instagram");
        this.youtube = this.i.getStringExtra("youtube");
        this.website = this.i.getStringExtra("website");
        this.donation = this.i.getStringExtra("donation");
        this.contact_email = this.i.getStringExtra("contact_email");
        this.request_email = this.i.getStringExtra("request_email");
        this.mobile = this.i.getStringExtra("mobile");
        this.phone = this.i.getStringExtra("phone");
        // Boolean.parseBoolean is true only for the text "true", ignoring case. A missing extra or
        // any other value gives false.
        this.schedule_enable = Boolean.parseBoolean(this.i.getStringExtra("schedule_enable"));
        this.dj_enable = Boolean.parseBoolean(this.i.getStringExtra("dj_enable"));
        this.chat_enable = Boolean.parseBoolean(this.i.getStringExtra("chat_enable"));
        getSupportActionBar().setTitle(null);
        this.toolbarTitle.setText(this.name);
        this.toolbarTitle.setSelected(true);
        this.toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/arial.otf"), Typeface.NORMAL);
        // With no slogan, the slogan line is hidden and the title is centred.
        if (!"".equals(this.slogan)) {
            this.toolbarSlogan.setText(this.slogan);
            this.toolbarSlogan.setSelected(true);
        } else {
            this.toolbarSlogan.setVisibility(View.GONE);
            this.toolbarTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        // Loads the station logo from logo_url into the logo view.
        this.imageLoader.DisplayImage(this.logo_url, this.stationLogo);
        this.sleepTimerHolder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimerMenu(v);
            }
        });
        // Saves logo_url through GetThis.
        this.gt.saveThisString("logo_url", this.logo_url);
        // While a sleep timer is running, the countdown text is kept rather than reset.
        if (!"on".equals(this.gt.getThisString("timer", ""))) {
            this.sleepTimer.setText("SLEEP");
        }
        this.serversLists = new ArrayList<>();
        // Only a value equal to the empty string is skipped. For example, if stream1 and stream3
        // are set and stream2 is empty, the list becomes stream1, stream3, and the play button
        // uses stream1.
        if (!"".equals(this.stream1)) {
            this.serversLists.add(this.stream1);
        }
        if (!"".equals(this.stream2)) {
            this.serversLists.add(this.stream2);
        }
        if (!"".equals(this.stream3)) {
            this.serversLists.add(this.stream3);
        }
        if (!"".equals(this.stream4)) {
            this.serversLists.add(this.stream4);
        }
        if (!"".equals(this.stream5)) {
            this.serversLists.add(this.stream5);
        }
        Log.d("NUMBER OF SERVERS", this.serversLists.size() + "");
        this.menuActionPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Play always starts the first server in the list; a station with none has
                // nothing to play.
                if (!serversLists.isEmpty()) {
                    radioService.setupPlayer(serversLists.get(0), bun);
                }
            }
        });
        // The stop button and the loading animation both stop playback, so the user can also
        // cancel a connection that is still buffering.
        this.menuActionStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (radioService != null) {
                    radioService.exoStop();
                }
            }
        });
        this.menuActionLoading.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (radioService != null) {
                    radioService.exoStop();
                }
            }
        });
    }

    /**
     * Settings always comes first. Every other button is added only when its field passes its
     * check, so the list holds between 1 and 14 entries.
     */
    public void initializeSocial() {
        this.socialIcons = new ArrayList<>();
        this.gridView = findViewById(R.id.playerSocial);
        // The adapter is created before the icons are added, and it also receives the launching
        // intent.
        this.gridView.setAdapter(new PlayerButtonsAdapter(this, this.socialIcons, this.i));
        this.socialIcons.add(R.drawable.btn_settings);
        // Donation is checked for null as well as empty and must be a valid URL.
        if (!(this.donation == null || "".equals(this.donation) || !isValidUrl(this.donation))) {
            this.socialIcons.add(R.drawable.btn_donation);
        }
        // chat_enable, schedule_enable and dj_enable come from Boolean.parseBoolean in
        // initialiazeView.
        if (this.chat_enable) {
            this.socialIcons.add(R.drawable.btn_chat);
        }
        if (!"".equals(this.contact_email) && isEmailValid(this.contact_email)) {
            this.socialIcons.add(R.drawable.btn_sendmail);
        }
        if (!"".equals(this.request_email) && isEmailValid(this.request_email)) {
            this.socialIcons.add(R.drawable.btn_request);
        }
        if (!"".equals(this.facebook) && isValidUrl(this.facebook)) {
            this.socialIcons.add(R.drawable.btn_facebook);
        }
        if (!"".equals(this.twitter) && isValidUrl(this.twitter)) {
            this.socialIcons.add(R.drawable.btn_twitter);
        }
        if (!"".equals(this.instagram) && isValidUrl(this.instagram)) {
            this.socialIcons.add(R.drawable.btn_instagram);
        }
        if (!"".equals(this.youtube) && isValidUrl(this.youtube)) {
            this.socialIcons.add(R.drawable.btn_youtube);
        }
        if (!"".equals(this.website) && isValidUrl(this.website)) {
            this.socialIcons.add(R.drawable.btn_website);
        }
        // Phone numbers are only checked for being non-empty; no format check is applied.
        if (!"".equals(this.mobile)) {
            this.socialIcons.add(R.drawable.btn_mobile);
        }
        if (!"".equals(this.phone)) {
            this.socialIcons.add(R.drawable.btn_phone);
        }
        if (this.schedule_enable) {
            this.socialIcons.add(R.drawable.btn_schedule);
        }
        if (this.dj_enable) {
            this.socialIcons.add(R.drawable.btn_djs);
        }
        if (!"".equals(this.about)) {
            this.socialIcons.add(R.drawable.btn_about);
        }
        // Two rows in landscape and one in portrait, scrolling horizontally.
        this.gridView.setLayoutManager(new GridLayoutManager(this, getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1, GridLayoutManager.HORIZONTAL, false));
    }

    /**
     * The seek bar mirrors the music stream, so its range matches the device's volume steps for
     * that stream.
     */
    private void initializeVolume() {
        try {
            this.volumeBar = findViewById(R.id.volume);
            this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            this.volumeBar.setMax(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            // The bar starts at the current stream volume, so changes made elsewhere show up on
            // every resume.
            this.volumeBar.setProgress(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            this.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                    updateVolumeValue();
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    updateVolumeValue();
                }

                // This fires for drags and for setProgress calls from onKeyDown alike, so both
                // paths set the stream volume. Flag 0 asks the system not to show its own volume
                // panel.
                public void onProgressChanged(SeekBar seekBar, int progressChanged, boolean fromUser) {
                    Log.d("VOLUME", "from user =" + fromUser);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progressChanged, 0);
                    updateVolumeValue();
                }
            });
            updateVolumeValue();
        } catch (Exception e) {
            Log.d("VOLUME ERROR", "error: " + e.toString());
        }
    }

    /**
     * Shows the bar position as a whole percentage and picks one of four icons.
     */
    public void updateVolumeValue() {
        try {
            int progress = this.volumeBar.getProgress();
            int maxVol = this.volumeBar.getMax();
            Log.d("VOLUME", "progress: " + progress);
            // The ratio goes through a string and a float and is then cut down to an int, not
            // rounded. For example, with max 15 and progress 7, 46.67 becomes 46%. With max 0, the
            // result is NaN, which casts to 0 and shows the mute icon.
            int volumePercent = (int) Float.valueOf(String.valueOf(((((double) progress) / ((double) maxVol)) * 100.0d))).floatValue();
            // The percentage shown is capped at 100%.
            if (volumePercent >= 100) {
                this.textVolume.setText("100%");
            } else {
                this.textVolume.setText(volumePercent + "%");
            }
            // The bands meet: 1 to 29 percent shows the low icon, 30 to 79 the middle one and 80
            // or more the high one.
            if (volumePercent == 0) {
                this.volumeMute.setVisibility(View.VISIBLE);
                this.volumeNormalMin.setVisibility(View.GONE);
                this.volumeNormalMid.setVisibility(View.GONE);
                this.volumeNormalMax.setVisibility(View.GONE);
            } else if (volumePercent >= 1 && volumePercent < 30) {
                this.volumeMute.setVisibility(View.GONE);
                this.volumeNormalMin.setVisibility(View.VISIBLE);
                this.volumeNormalMid.setVisibility(View.GONE);
                this.volumeNormalMax.setVisibility(View.GONE);
            } else if (volumePercent >= 30 && volumePercent < 80) {
                this.volumeMute.setVisibility(View.GONE);
                this.volumeNormalMin.setVisibility(View.GONE);
                this.volumeNormalMid.setVisibility(View.VISIBLE);
                this.volumeNormalMax.setVisibility(View.GONE);
            } else if (volumePercent >= 80) {
                this.volumeMute.setVisibility(View.GONE);
                this.volumeNormalMin.setVisibility(View.GONE);
                this.volumeNormalMid.setVisibility(View.GONE);
                this.volumeNormalMax.setVisibility(View.VISIBLE);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the service state to the buttons, testing in this order: buffering, paused, playing,
     * and otherwise stopped. A buffering service is caught by the first test and gets the stop
     * layout; the loading animation is shown by the CONNECTING and RECONNECTING broadcasts
     * instead. A null service leaves the buttons untouched.
     */
    public void initializePlayer() {
        if (this.radioService == null) {
        } else if (this.radioService.isBuffering()) {
            buttonModeStop("initializePlayer");
        } else if (this.radioService.isPaused()) {
            // buttonModePause leaves the buttons as they are.
            buttonModePause();
        } else if (this.radioService.isBuffering()) {
            buttonModeBuffering();
        } else if (this.radioService.isPlaying()) {
            buttonModePlaying();
        } else {
            buttonModeStop("initializePlayer");
        }
    }

    /**
     * Android calls this instead of recreating the activity only for changes the manifest lists in
     * configChanges. The layout is inflated again, so every view field must be looked up afresh
     * and its listeners attached again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.radio_player);
        int visibleBannerAds = this.adsBanner.getVisibility();
        this.adsBanner.setVisibility(visibleBannerAds);
        initialiazeView();
        initializeSocial();
        initializeVolume();
        initializePlayer();
        // The new layout's banner container is empty, so the banner is set up in it again.
        updateBannerAds();
    }

    protected void onResume() {
        // Everything is rebuilt here as well, so it matches a station that onNewIntent may have
        // switched to.
        super.onResume();
        initialiazeView();
        initializeSocial();
        initializeVolume();
        initializePlayer();
        if (this.radioUpdateReceiver == null) {
            this.radioUpdateReceiver = new RadioUpdateReceiver();
        }
        // Registers for the service's state actions. onPause unregisters this receiver, so state
        // changes made while paused reach the buttons only through initializePlayer on the next
        // resume.
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("CREATED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("DESTROYED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("STARTED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("CONNECTING"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("START_PREPARING"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("PREPARED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("PLAYING"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("PAUSED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("STOPPED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("COMPLETED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("RECONNECTING"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("NO_INTERNET_CONNECTION"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("ERROR"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("BUFFERING_START"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("BUFFERING_END"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("METADATA_UPDATED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("ALBUM_UPDATED"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("NO_RESPONSE"));
        registerReceiver(this.radioUpdateReceiver, new IntentFilter("DATA_UPDATED"));
        if (this.admobAds != null) {
            this.admobAds.resume();
        }
        // Saves fullstop as false, passing "OnResume" as the third argument.
        this.gt.saveThisBoolean("fullstop", false, "OnResume");
    }

    protected void onPause() {
        if (this.admobAds != null) {
            this.admobAds.pause();
        }
        if (this.radioUpdateReceiver != null) {
            unregisterReceiver(this.radioUpdateReceiver);
        }
        // Saving the id here lets the next service connection recognise the same station and keep
        // it playing.
        this.gt.saveThisString("oldid", this.sid);
        // Ad swapping and the ticker stop while paused and are restarted by onStart.
        stopSwitchAds();
        stopTick();
        super.onPause();
    }

    protected void onDestroy() {
        if (this.admobAds != null) {
            this.admobAds.destroy();
        }
        // Cancels the playing-time timer so it stops posting to this activity.
        if (this.playTimer != null) {
            this.playTimer.cancel();
        }
        this.gt.saveThisString("oldid", this.sid);
        if (this.radioService != null) {
            // A station that is still playing is left running in the service after the screen
            // closes. Only a service that is not playing is stopped.
            if (!this.radioService.isPlaying()) {
                this.radioService.exoStop();
            }
            unbindService(this.radioConnection);
            Log.i(TAG, "Successfully destroyed radioService...");
        }
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Builds a share link from the package name and the station name. Uri.encode
            // percent-encodes the name, so a space becomes %20.
            String url = "https://www.share-radio.example/shareapp/?appname=" + getApplicationContext().getPackageName() + "&name=" + Uri.encode(this.name);
            Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
            // The chooser title uses the stored name and falls back to the app name.
            startActivity(Intent.createChooser(sharingIntent, "Share " + this.gt.getThisString("name", getResources().getString(R.string.app_name))));
        }
        if (item.getItemId() == android.R.id.home) {
            gotoHome();
        }
        // The superclass result is returned even after handling share or home.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the home screen and closes this player.
     */
    private void gotoHome() {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the player from the back stack; playback is governed by onDestroy.
        finish();
    }

    /**
     * Volume up and down move the bar by one step; SeekBar clamps the value to its range, and the
     * listener sets the stream volume. Back goes to the home screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int progressValue = this.volumeBar.getProgress();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            this.volumeBar.setProgress(progressValue + 1);
            // Returning true consumes the key, so the system does not change the volume a second
            // time or show its own volume panel.
            updateVolumeValue();
            Log.d(TAG, "Volume Up");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            this.volumeBar.setProgress(progressValue - 1);
            Log.d(TAG, "Volume Down");
            updateVolumeValue();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoHome();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A URL must pass three checks. java.net.URL needs a known scheme, so text without one fails
     * at the first step. URLUtil.isValidUrl checks the scheme prefix. Patterns.WEB_URL must match
     * the whole string.
     */
    private boolean isValidUrl(String urlString) {
        try {
            new URL(urlString);
            if (!URLUtil.isValidUrl(urlString) || !Patterns.WEB_URL.matcher(urlString).matches()) {
                return false;
            }
            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The local part allows letters, digits, underscore and hyphen, in dot-separated groups. The
     * domain allows only letters and digits in dot-separated labels, and the last label must be
     * two or more letters. A plus sign in the local part or a hyphen in the domain makes the check
     * fail.
     */
    public boolean isEmailValid(String email) {
        return Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(email).matches();
    }

    private void takeScreenshot() {
        try {
            // The file sits at the root of external storage under a fixed name, so each capture
            // replaces the previous one.
            String mPath = Environment.getExternalStorageDirectory().toString() + "/screenshot.jpg";
            View v1 = getWindow().getDecorView().getRootView();
            // The drawing cache must be on to read the root view's pixels. A copy is made before
            // the cache is switched off.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);
            File file = new File(mPath);
            if (file.exists()) {
                try {
                    file.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Cannot Delete screenshot.jpg", Toast.LENGTH_SHORT).show();
                }
            }
            FileOutputStream outputStream = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting. Any failure along the way is caught below
            // and only printed, so no share sheet opens.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            openScreenshot(file);
        } catch (Throwable e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Sends the saved image through ACTION_SEND as a file Uri, with the station name in the
     * subject and the store page in the text.
     */
    private void openScreenshot(File imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Uri uri = Uri.fromFile(imageFile);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, this.name + " App");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        intent.putExtra(Intent.EXTRA_TEXT, this.name + ": https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(intent);
    }

    /**
     * Shows only the stop button and halts the loading animation.
     */
    private void buttonModePlaying() {
        this.menuActionPlay.setVisibility(View.GONE);
        this.menuActionStop.setVisibility(View.VISIBLE);
        this.menuActionLoading.setVisibility(View.GONE);
        this.animationDrawable.stop();
        Log.d("BUTTON", "MODE PLAYING");
    }

    /**
     * Shows only the loading view and runs its frame animation.
     */
    private void buttonModeBuffering() {
        this.menuActionPlay.setVisibility(View.GONE);
        this.menuActionStop.setVisibility(View.GONE);
        this.menuActionLoading.setVisibility(View.VISIBLE);
        this.animationDrawable.start();
        Log.d("BUTTON", "MODE BUFFERING");
    }

    /**
     * Leaves the buttons unchanged, so PAUSED keeps whatever the last mode showed.
     */
    private void buttonModePause() {
    }

    /**
     * Shows only the play button. The argument names the caller and is used only in the log.
     */
    private void buttonModeStop(String Location) {
        this.menuActionPlay.setVisibility(View.VISIBLE);
        this.menuActionStop.setVisibility(View.GONE);
        this.menuActionLoading.setVisibility(View.GONE);
        this.animationDrawable.stop();
        Log.d("BUTTON", "MODE STOP - " + Location);
    }

    private void buttonModeReconnect() {
    }

    /**
     * Same layout as stop mode, and the loading view is also enabled again.
     */
    private void buttonModeNoResponse() {
        this.menuActionPlay.setVisibility(View.VISIBLE);
        this.menuActionStop.setVisibility(View.GONE);
        this.menuActionLoading.setEnabled(true);
        this.menuActionLoading.setVisibility(View.GONE);
        this.animationDrawable.stop();
        Log.d("BUTTON", "MODE STOP");
    }

    public void ShowDialog(String title, String message) {
        // A null listener on OK means the button just dismisses the dialog.
        new AlertDialog.Builder(this, R.style.AlertDialogCustom).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    /**
     * Marks the sleep timer as on, shows the service's remaining time at once, then refreshes it
     * every second. It is called from the service connection and from the timer menu, both on the
     * main thread.
     */
    public void updateShutDownTimerDisplay(final String location) {
        this.gt.saveThisString("timer", "on");
        if (this.radioService != null) {
            this.sleepTimer.setText(this.radioService.getShutdownTimer());
        }
        // A Handler made with no arguments uses the looper of the calling thread, here the main
        // thread, so the posts below update views safely.
        final Handler handler = new Handler();
        this.timers = new Timer();
        this.doAsynchronousTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (radioService != null) {
                            sleepTimer.setText(radioService.getShutdownTimer());
                            // Below 1, the countdown has ended. The display timer is stopped, the
                            // saved state is turned off, and the user is told.
                            if (radioService.stime < 1) {
                                clearShutDownTimer();
                                gt.saveThisString("timer", "off");
                                Toast.makeText(RadioPlayerMain.this, "TIMERS UP - RADIO STOP", Toast.LENGTH_LONG).show();
                            }
                        }
                        Log.i(location, "timer");
                    }
                });
            }
        };
        this.timers.schedule(this.doAsynchronousTask, 0, 1000);
    }

    /**
     * Stops only the display countdown and resets the label. Callers set the saved timer flag
     * themselves.
     */
    public void clearShutDownTimer() {
        if (this.timers != null) {
            this.timers.cancel();
            this.timers = null;
        }
        if (this.doAsynchronousTask != null) {
            this.doAsynchronousTask.cancel();
            this.doAsynchronousTask = null;
        }
        this.sleepTimer.setText("SLEEP");
        Log.i("TIMER", "cleared");
    }

    /**
     * Shows the service's playing time once a second. Each service connection replaces the Timer
     * of the one before, and onDestroy cancels it.
     */
    public void updatePlayTimer() {
        // Only onServiceConnected calls this, right after it has assigned radioService, so this
        // first read is not null.
        this.playerTimer.setText(this.radioService.getPlayingTime());
        final Handler handler = new Handler();
        if (this.playTimer != null) {
            this.playTimer.cancel();
        }
        this.playTimer = new Timer();
        this.playTimer.schedule(new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (radioService != null) {
                            playerTimer.setText(radioService.getPlayingTime());
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Item ids 1 to 7 map to durations in seconds: 30 minutes is 1800, each hour is 3600, and 6
     * hours is 21600. Cancel, with id 0, is offered only while the saved timer flag is on.
     */
    public void showTimerMenu(View view) {
        TimerActionMenu menu = new TimerActionMenu(this);
        menu.setHeaderTitle("SLEEP TIMER");
        if ("on".equals(this.gt.getThisString("timer", ""))) {
            menu.add(0, "CANCEL TIMER").setIcon(getResources().getDrawable(R.mipmap.timer_cancel));
        }
        menu.add(1, "30 MINUTES").setIcon(getResources().getDrawable(R.mipmap.timer_icon));
        menu.add(2, "1 HOUR").setIcon(getResources().getDrawable(R.mipmap.timer_icon));
        menu.add(3, "2 HOURS").setIcon(getResources().getDrawable(R.mipmap.timer_icon));
        menu.add(4, "3 HOURS").setIcon(getResources().getDrawable(R.mipmap.timer_icon));
        menu.add(5, "4 HOURS").setIcon(getResources().getDrawable(R.mipmap.timer_icon));
        menu.add(6, "5 HOURS").setIcon(getResources().getDrawable(R.mipmap.timer_icon));
        menu.add(7, "6 HOURS").setIcon(getResources().getDrawable(R.mipmap.timer_icon));
        menu.setOnItemSelectedListener(new TimerActionMenu.OnItemSelectedListener() {
            public void onItemSelected(TimerActionItem item) {
                switch (item.getItemId()) {
                    case 0:
                        radioService.stopShutdownTimer();
                        gt.saveThisString("timer", "off");
                        clearShutDownTimer();
                        if (radioService != null) {
                            radioService.stopShutdownTimer();
                        }
                        showToast("SLEEP TIMER CANCELLED");
                        sleepTimer.setText("SLEEP");
                        return;
                    case 1:
                        // Each choice clears the old countdown first, because
                        // updateShutDownTimerDisplay always creates a new Timer. This keeps a
                        // single display timer running.
                        clearShutDownTimer();
                        if (radioService != null) {
                            radioService.startShutdownTimer(1800);
                        }
                        updateShutDownTimerDisplay("Button");
                        showToast("30 MINUTES SLEEP TIMER ACTIVE");
                        return;
                    case 2:
                        clearShutDownTimer();
                        if (radioService != null) {
                            radioService.startShutdownTimer(3600);
                        }
                        updateShutDownTimerDisplay("Button");
                        showToast("1 HOUR SLEEP TIMER ACTIVE");
                        return;
                    // For example, id 3 starts 7200 seconds, which is 2 × 3600.
                    case 3:
                        clearShutDownTimer();
                        if (radioService != null) {
                            radioService.startShutdownTimer(7200);
                        }
                        updateShutDownTimerDisplay("Button");
                        showToast("2 HOUR SLEEP TIMER ACTIVE");
                        return;
                    case 4:
                        clearShutDownTimer();
                        if (radioService != null) {
                            radioService.startShutdownTimer(10800);
                        }
                        updateShutDownTimerDisplay("Button");
                        showToast("3 HOUR SLEEP TIMER ACTIVE");
                        return;
                    case 5:
                        clearShutDownTimer();
                        if (radioService != null) {
                            radioService.startShutdownTimer(14400);
                        }
                        updateShutDownTimerDisplay("Button");
                        showToast("4 HOUR SLEEP TIMER ACTIVE");
                        return;
                    case 6:
                        clearShutDownTimer();
                        if (radioService != null) {
                            radioService.startShutdownTimer(18000);
                        }
                        updateShutDownTimerDisplay("Button");
                        showToast("5 HOUR SLEEP TIMER ACTIVE");
                        return;
                    case 7:
                        clearShutDownTimer();
                        if (radioService != null) {
                            radioService.startShutdownTimer(21600);
                        }
                        updateShutDownTimerDisplay("Button");
                        showToast("6 HOUR SLEEP TIMER ACTIVE");
                        return;
                    default:
                        return;
                }
            }
        });
        menu.show(view);
    }

    /**
     * Offers the service's stream list; each item's id is its index in that list.
     */
    public void streamLinkPopup(View v) {
        final ArrayList<String> streamList = this.radioService != null ? this.radioService.getStreamArray() : null;
        StreamServerMenu menu = new StreamServerMenu(this);
        menu.setHeaderTitle("Select Server".toUpperCase());
        menu.setOnItemSelectedListener(new StreamServerMenu.OnItemSelectedListener() {
            public void onItemSelected(StreamServerItem item) {
                if (radioService != null) {
                    // With autoplay on, the chosen stream plays at once, without the extras bundle
                    // that the play button passes. With autoplay off, the choice is only saved as
                    // lastserver.
                    if (gt.getThisBoolean("autoplay", true)) {
                        radioService.setupPlayer(streamList.get(item.getItemId()), null);
                    } else {
                        gt.saveThisString("lastserver", streamList.get(item.getItemId()));
                    }
                    Log.i(TAG, "Menu Item " + item.getItemId());
                }
            }
        });
        // Ids are 0-based and labels 1-based, so index 2 appears as server 3.
        for (int i = 0; i < streamList.size(); i++) {
            menu.add(i, "STREAMING SERVER URL " + (i + 1));
        }
        menu.show(v);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns the service's broadcast actions into button modes. COMPLETED, ERROR and ALBUM_UPDATED
     * have empty branches and leave the screen unchanged.
     */
    private class RadioUpdateReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // CONNECTING and RECONNECTING both show the loading animation.
            if (intent.getAction().equals("CONNECTING")) {
                buttonModeBuffering();
            } else if (intent.getAction().equals("NO_INTERNET_CONNECTION")) {
                ShowDialog("CONNECTION PROBLEM", "Please check your internet connection and try again.");
            } else if (intent.getAction().equals("PLAYING")) {
                buttonModePlaying();
            } else if (intent.getAction().equals("PAUSED")) {
                buttonModePause();
            } else if (intent.getAction().equals("NO_RESPONSE")) {
                Log.i(TAG, "NORESPONSE TOUCHED");
            } else if (intent.getAction().equals("STOPPED")) {
                // The argument only labels the log line.
                buttonModeStop("MODE_STOPPED");
            } else if (intent.getAction().equals("COMPLETED")) {
            } else {
                if (intent.getAction().equals("RECONNECTING")) {
                    buttonModeBuffering();
                } else if (intent.getAction().equals("ERROR")) {
                } else {
                    if (intent.getAction().equals("METADATA_UPDATED")) {
                        // Stores the service's metadata as nowplaying. The ticker shows it on its
                        // next run, which may be up to 15 seconds later.
                        if (gt.getThisString("nowplaying", "Live!") != radioService.getMetaData()) {
                            gt.saveThisString("nowplaying", radioService.getMetaData());
                        }
                    } else if (intent.getAction().equals("ALBUM_UPDATED")) {
                    } else {
                        if (intent.getAction().equals("UPDATE_SERVER")) {
                        } else {
                            if (intent.getAction().equals("DATA_UPDATED")) {
                                Log.d(TAG, TAG + " Data Updated");
                                // Re-reads the banner settings, then rebuilds or hides the banner
                                // according to the current values.
                                updateBannerAds();
                            }
                        }
                    }
                }
            }
        }
    }
}
