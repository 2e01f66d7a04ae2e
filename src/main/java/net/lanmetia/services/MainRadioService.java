/*
 * Runs an ExoPlayer Shoutcast stream player as an Android service, keeps a foreground notification
 * with playback buttons, and copies a Firebase "info" node into local storage through gt. Clients
 * bind through RadioBinder and call setupPlayer with a stream URL. Player state changes then set
 * the Boolean flags, send MODE_* broadcasts and refresh the notification. An error or stream end
 * goes to reconnect, which picks a stored server and calls setupPlayer again after five seconds.
 * Stream metadata sets the metaData text and can start a cover lookup whose result lives in static
 * fields. onCreate must run first, since it builds gt and builder, which most methods use.
 */
package net.lanmetia.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.lanmetia.lastfm.LastFmCover;
import net.lanmetia.radyobandera.MainActivity;
import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera.RadioPlayerMain;
import net.lanmetia.radyobandera._Config;
import net.lanmetia.utilities.CheckConnection;
import net.lanmetia.utilities.GetThis;
import net.lanmetia.utilities.ImageLoader;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import se.greenbird.exoplayershoutcast.Metadata;
import se.greenbird.exoplayershoutcast.ShoutcastDataSourceFactory;
import se.greenbird.exoplayershoutcast.ShoutcastMetadataListener;

/**
 * Implements ShoutcastMetadataListener because setupPlayer passes this service to
 * ShoutcastDataSourceFactory, so stream metadata arrives in onMetadataReceived.
 */
public class MainRadioService extends Service implements ShoutcastMetadataListener {
    private static final String TAG = "MainRadioService";
    /**
     * The same binder is returned to every client, and RadioBinder.getService hands back this
     * instance.
     */
    private IBinder binder = new RadioBinder();
    private Timer shutTimer;
    private Timer playTimer;
    private SimpleExoPlayer player;
    private GetThis gt;
    private _Config conf;
    private MediaSource audioSource;
    /**
     * One OkHttp client is built per service and shared by every data source that setupPlayer
     * creates.
     */
    private Call.Factory factory = new OkHttpClient.Builder().build();
    private BandwidthMeter bandwidthMeter;
    private TrackSelection.Factory videoTrackSelectionFactory;
    private TrackSelector trackSelector;
    private LoadControl loadControl;
    private AudioManager am;
    private TelephonyManager mgr;
    private PhoneStateListener phoneStateListener;
    /**
     * Remaining seconds of the shutdown countdown. The Timer thread decrements it and
     * getShutdownTimer reads it. It starts at 0, so getShutdownTimer reports "TIMER" until a
     * countdown is started.
     */
    public int stime;

    /**
     * Formatted countdown text, rewritten each second by the shutdown TimerTask on the Timer's
     * thread.
     */
    public String shutTime;
    /**
     * Formatted elapsed play time, written by the play TimerTask and returned by getPlayingTime.
     */
    public String playingTime;
    /**
     * These flags are set by the player listener, exoStop, exoPause and the call listener. The
     * notification buttons and the getters below read them. Note that buffering sets isStopped
     * true as well as isBuffering.
     */
    Boolean isPaused = false;
    Boolean isPlaying = false;
    Boolean isStopped = true;
    Boolean isBuffering = false;
    Boolean isReconnecting = false;
    /**
     * Used both as the foreground notification id and as the request code of the notification
     * PendingIntents. It is fixed once in onCreate.
     */
    int reqcode;
    NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * Starts at -1, so the first tick of the first play timer brings it to 0 and getPlayingTime
     * still shows "00:00". After stopPlayTimer or exoStop it is 0, so the first tick yields 1.
     */
    private int timeCount = -1;
    private String metaData = "";
    private String bitrate;
    private DatabaseReference mDatabase;
    private ChildEventListener infoListener;
    NotificationReceiver notificationReceiver = new NotificationReceiver();
    /**
     * Counters for Firebase child events. newdataloaded stops MODE_DATA_UPDATED from being sent on
     * later additions once the first batch has been reported.
     */
    int newdataadded = 0;
    int dataupdated = 0;
    boolean newdataloaded = false;
    public Timer metadataTimer;
    /**
     * Extras from the last setupPlayer call that passed a non-null bundle. Its "name" string
     * becomes the notification title, and the extras ride along on the notification's content
     * intent.
     */
    public Bundle openbundle;

    /**
     * Static, so the cover and album name outlive any one service instance. LastFMCoverAsyncTask
     * writes them and clearAlbum resets them.
     */
    private static Bitmap albumCover = null;
    private static String album = "";
    /**
     * Action strings for the broadcasts this service sends. Receivers must filter on these exact
     * values.
     */
    public static final String MODE_STARTED = "STARTED";
    public static final String MODE_CONNECTING = "CONNECTING";
    public static final String MODE_BUFFERING_START = "BUFFERING_START";
    public static final String MODE_BUFFERING_END = "BUFFERING_END";
    public static final String MODE_PLAYING = "PLAYING";
    public static final String MODE_COMPLETED = "COMPLETED";
    public static final String MODE_PAUSED = "PAUSED";
    public static final String MODE_STOPPED = "STOPPED";
    public static final String MODE_ERROR = "ERROR";
    public static final String MODE_DESTROYED = "DESTROYED";
    public static final String MODE_START_PREPARING = "START_PREPARING";
    public static final String MODE_PREPARED = "PREPARED";
    public static final String MODE_RECONNECT = "RECONNECTING";
    public static final String MODE_METADATA_UPDATED = "METADATA_UPDATED";
    public static final String MODE_ALBUM_UPDATED = "ALBUM_UPDATED";
    public static final String MODE_PLAYER_CREATED = "CREATED";
    public static final String MODE_NOINTERNET = "NO_INTERNET_CONNECTION";
    public static final String MODE_NORESPONSE = "NO_RESPONSE";
    public static final String MODE_UPDATE_SERVER = "UPDATE_SERVER";

    public static final String MODE_UPDATED_THEME = "THEME_UPDATED";
    public static final String MODE_UPDATED_LOGO = "LOGO_UPDATED";
    public static final String MODE_DOWNLOADING_DATA = "DATA_DOWNLOAD";
    public static final String MODE_DATA_UPDATED = "DATA_UPDATED";

    /**
     * Each action is suffixed with the agent name from _Config, computed once at class load
     * through name(). The notification buttons send these actions and NotificationReceiver,
     * registered in onCreate, handles them.
     */
    public static final String STOP_ACTION = "STOP_ACTION_"+name();
    public static final String PLAY_ACTION = "PLAY_ACTION_"+name();
    public static final String PAUSE_ACTION = "PAUSE_ACTION_"+name();


    /**
     * Static because the static action constants above call it during class initialisation. It
     * builds a fresh _Config each time.
     */
    private static String name(){
        _Config conf = new _Config();
        return conf.getAGENT_NAME();
    }



    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent createIntent = new Intent(MODE_PLAYER_CREATED);
        sendBroadcast(createIntent);
        return START_STICKY;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        gt = new GetThis(this.getApplicationContext());
        conf = new _Config();
        Random rand = new Random();
        // nextInt(9001) yields 0 to 9000, so reqcode falls between 1000 and 10000 inclusive.
        reqcode = rand.nextInt(9001) + 1000;
        NotificationController();
        try{
            // A registration failure is only printed, and onCreate goes on to set up the call
            // handler and the database.
            registerReceiver(notificationReceiver, new IntentFilter(PLAY_ACTION));
            registerReceiver(notificationReceiver, new IntentFilter(STOP_ACTION));
            registerReceiver(notificationReceiver, new IntentFilter(PAUSE_ACTION));
        }catch (Exception e){
            e.printStackTrace();
        }
        startCallHandler(); //start call handler
        initializeDatabase();

        Log.d("SERVICE","onCreate");
    }

    /**
     * Broadcasts MODE_DOWNLOADING_DATA, then listens on radiolist/<project>/info. Each child's
     * value is saved as text under its key in gt, so other code can read settings such as "name",
     * "logo_url" or "enablealbum" from there.
     */
    private void initializeDatabase(){


        newdataadded = 0;
        final _Config conf = new _Config();
        Intent dataIntent = new Intent(MODE_DOWNLOADING_DATA);
        sendBroadcast(dataIntent);

        mDatabase = FirebaseDatabase.getInstance().getReference().child("radiolist").child(conf.getProject()).child("info");
        // The listener is kept so that onDestroy can detach it from the same reference.
        infoListener = mDatabase.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // getChildrenCount is taken from the added child's own snapshot, not from the info
                // node. For a leaf value it is 0, so the first child already makes 1 >= 0 true,
                // and MODE_DATA_UPDATED is sent once, right after the first key is saved.
                newdataadded++;
                gt.saveThisString(dataSnapshot.getKey(),dataSnapshot.getValue().toString());
                if(newdataadded >= dataSnapshot.getChildrenCount() && !newdataloaded){
                    newdataloaded = true;
                    newdataadded = 0;
                    Intent dataIntent = new Intent(MODE_DATA_UPDATED);
                    sendBroadcast(dataIntent);
                    Log.d("MainRadioService","DATA DOWNLOADED");
                }


            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Same counting against the changed child's own child count. For a leaf value the
                // counter reaches 1 >= 0 on every change, so each change broadcasts
                // MODE_DATA_UPDATED, and the themecolor or image keys add their theme or logo
                // broadcast.
                dataupdated++;
                gt.saveThisString(dataSnapshot.getKey(),dataSnapshot.getValue().toString());
                if(dataupdated >= dataSnapshot.getChildrenCount()){
                    dataupdated = 0;
                    Intent dataIntent = new Intent(MODE_DATA_UPDATED);
                    sendBroadcast(dataIntent);

                    if(dataSnapshot.getKey().equals("themecolor")){
                        Intent themes = new Intent(MODE_UPDATED_THEME);
                        sendBroadcast(themes);
                    }
                    if(dataSnapshot.getKey().equals("image")){
                        Intent logos = new Intent(MODE_UPDATED_LOGO);
                        sendBroadcast(logos);
                    }


                    Log.d("MainRadioService","DATA UPDATED");
                }

            }

            // Removal, moves and cancellation are ignored, so a key removed in Firebase keeps its
            // last saved value locally.
            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(player != null ) {
            player.release();
        }
        if(mDatabase != null){
            mDatabase.onDisconnect();
            mDatabase.removeEventListener(infoListener);
        }
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        stopPlayTimer();
        stopShutdownTimer();




        exitNotification();
        if(notificationReceiver != null){
            unregisterReceiver(notificationReceiver);
        }


    }


    @Override
    public void onMetadataReceived(Metadata data) {
        Log.d("MetaData ","MetaData "+" Metadata Received");
        Log.d("MetaData ","MetaData "+" Artist: "+data.getArtist());
        Log.d("MetaData ","MetaData "+" Song: "+data.getSong());
        Log.d("MetaData ","MetaData "+" Show: "+data.getShow());
        Log.d("MetaData ","MetaData "+" Bitrate: "+data.getBitrate());
        Log.d("MetaData ","MetaData "+" Genre: "+data.getGenre());
        Log.d("MetaData ","MetaData "+" Channels: "+data.getChannels());
        Log.d("MetaData ","MetaData "+" Station: "+data.getStation());
        Log.d("MetaData ","MetaData "+" URL: "+data.getUrl());
        // Stored as given, so getBitrate returns null when the stream sends none.
        bitrate = data.getBitrate();
        // The check uses ||, so one of the artist and the song may be missing; a missing one is
        // read as empty text.
        if(data.getArtist() != null || data.getSong() != null){
            // Example: artist "" and song null both read as empty, giving "LIVE!".
            if("".equals(Objects.toString(data.getArtist(), "")) && "".equals(Objects.toString(data.getSong(), ""))){
                metaData = "LIVE!";
            }else{
                // An "Advert:" value in either field also clears the static cover, so clients stop
                // showing the previous song's art.
                if("Advert:".equals(data.getArtist()) || "Advert:".equals(data.getSong())){
                    clearAlbum();
                    metaData = "COMMERCIAL BREAK!";

                }else{
                    // Example: artist "Band" with song null gives "Band - ". Here updateAlbum gets
                    // a null song, and updateAlbum's catch swallows the resulting exception.
                    metaData = Objects.toString(data.getArtist(), "")+" - "+Objects.toString(data.getSong(), "");
                    // A cover lookup runs only when the stored "enablealbum" flag is "true". It is an
                    // info key, so it is stored as text like every info value, and defaults to false.
                    if("true".equals(gt.getThisString("enablealbum","false"))){
                        //album cover
                        updateAlbum(data.getArtist(),data.getSong());
                    }
                }
            }
        }else{
            // Reached only when artist and song are both null. An empty show gives "LIVE!", while
            // no show at all gives "LIVE" without the exclamation mark.
            if(data.getShow() != null){
                if("".equals(data.getShow().toString())){
                    metaData = "LIVE!";
                }else{
                    metaData = data.getShow().toString();
                }

            }else{
                metaData = "LIVE";
            }

        }

        Intent meta = new Intent(MODE_METADATA_UPDATED);
        sendBroadcast(meta);


    }
    public String getBitrate(){
        return bitrate;
    }

    public String getMetaData(){
        return metaData;
    }

    /**
     * True whenever a player instance exists, including while paused or buffering. exoStop nulls
     * it, which makes this false.
     */
    public boolean getRadioStatus(){
        if(player != null){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Builds a fresh player for the URL and starts playback at once. An empty URL does nothing at
     * all. Without a connection, only MODE_NOINTERNET is broadcast, and any current player keeps
     * running, since exoStop is called only on the connected path.
     */
    public void setupPlayer(final String url, Bundle bundle) {
        // A null bundle, as sent by reconnect and the notification receiver, keeps the earlier
        // openbundle, so the title survives reconnects.
        if(bundle != null){
            openbundle = bundle;
        }
        if("".equals(url)){


        }else{

            //save last used server link
            gt.saveThisString("lastserver", url);

            // connection() is true without any check unless the stored "ignoreconnection" flag is
            // false.
            if(connection() == true){

                boolean previouslystop = gt.getThisBoolean("previouslystop",false);

                Random ran = new Random();
                int ranNum = ran.nextInt(52)+0;
                String newURL = url;
                Log.d("MainRadioService","Setup Player URL = "+newURL);

                // The old player is torn down first. exoStop also broadcasts MODE_STOPPED, resets
                // the play timer and saves "previouslystop" as true.
                if(player!=null) {
                    exoStop();
                }


                // Passing this as the metadata listener is what routes ICY metadata to
                // onMetadataReceived. The user agent is built from the agent name in _Config.
                ShoutcastDataSourceFactory dataSourceFactory = new ShoutcastDataSourceFactory(factory, Util.getUserAgent(this, conf.getAGENT_NAME()), null, this);
                audioSource = new ExtractorMediaSource(Uri.parse(newURL.toString()), dataSourceFactory, new DefaultExtractorsFactory(), null, null);
                bandwidthMeter = new DefaultBandwidthMeter();
                videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                loadControl = new DefaultLoadControl();
                // A new player, track selector and load control are built on every setup rather
                // than reused.
                player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
                player.addListener(new ExoPlayer.EventListener() {
                    @Override
                    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                    }

                    @Override
                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                        Log.d("EXOPLAYER", "onTracksChanged");
                    }

                    @Override
                    public void onLoadingChanged(boolean isLoading) {
                        Log.d("EXOPLAYER", "onLoadingChanged");
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        // Each ExoPlayer state is mapped to a broadcast, the flags and the
                        // notification. READY counts as playing only when playWhenReady is set, so
                        // a paused player in READY reports MODE_STOPPED.
                        switch (playbackState) {
                            case Player.STATE_IDLE:
                                sendBroadcast(new Intent(MODE_STOPPED));
                                Log.d("EXOPLAYER", "Idle");
                                isBuffering = false;
                                isStopped = true;
                                isPlaying = false;
                                isReconnecting = false;
                                break;
                            case Player.STATE_BUFFERING:
                                Log.d("EXOPLAYER", "Buffering...");
                                sendBroadcast(new Intent(MODE_CONNECTING));
                                isBuffering = true;
                                isStopped = true;
                                isPlaying = false;
                                isReconnecting = false;
                                // During buffering the notification shows "Loading..." until READY
                                // rebuilds its buttons.
                                updateNotificationStatus(null, "Loading...");
                                break;
                            case Player.STATE_READY:
                                Log.d("EXOPLAYER", "DURATION" + player.getDuration());
                                if (player.getPlayWhenReady()) {
                                    sendBroadcast(new Intent(MODE_PLAYING));
                                    // The play timer is started only if none is running, so READY
                                    // events after a pause or rebuffer keep the elapsed count
                                    // going.
                                    if (playTimer == null) {
                                        startPlayTimer();
                                    }
                                    isStopped = false;
                                    isPlaying = true;
                                    isReconnecting = false;
                                    isPaused = false;
                                    updateNotificationButtons();
                                    gt.resetCounter();

                                } else {
                                    sendBroadcast(new Intent(MODE_STOPPED));
                                    isStopped = true;
                                    isPlaying = false;
                                    isPaused = false;
                                    updateNotificationButtons();
                                }

                                isBuffering = false;

                                Log.d("EXOPLAYER", "Ready to play!");

                                break;
                            // For a live stream, an end is treated like a failure: clients get
                            // MODE_STOPPED and reconnect decides whether to retry.
                            case Player.STATE_ENDED:
                                Log.d("EXOPLAYER", "Ended");
                                sendBroadcast(new Intent(MODE_STOPPED));
                                reconnect();
                                break;

                        }
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {

                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                    }

                    // Every playback error goes to reconnect. With "autoconnect" false, that stops
                    // the player.
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        Log.d("EXOPLAYER ERROR", "" + error);
                        //reconnect if error is occur
                        reconnect();
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {

                    }

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                        Log.d("EXOPLAYER", "Parameters" + playbackParameters);
                    }

                    @Override
                    public void onSeekProcessed() {

                    }
                });
                // Both reset flags start the new source from a clean position and state.
                // setPlayWhenReady(true) makes READY count as playing.
                player.prepare(audioSource, true, true);
                player.setPlayWhenReady(true);


            }else{
                Intent connection = new Intent(MODE_NOINTERNET);
                sendBroadcast(connection);
            }

            // Runs whether or not a player was built, so the notification logo is refreshed from
            // "logo_url" after every non-empty request.
            updateNotificationLogo();
        }
    }

    /**
     * Stops and releases the player and nulls it, so getRadioStatus turns false and the next
     * setupPlayer builds a new one. "previouslystop" is saved as true even when no player existed.
     */
    public void exoStop() {
        if(player!=null) {
            player.stop();
            player.release();
            player = null;
            trackSelector = null;
            Intent stop = new Intent(MODE_STOPPED);
            sendBroadcast(stop);
            stopPlayTimer();
            timeCount = 0;
            isPlaying = false;
            isPaused = false;
            isStopped = true;
            isReconnecting = false;
            // Clearing the text means a later getPlayingTime or notification refresh shows no
            // stale song.
            metaData = "";
            updateNotificationButtons();
            updateNotificationStatus(null, "Stopped");

        }

        //save last running if previously stop
        boolean isPrevStop = true;
        gt.saveThisBoolean("previouslystop",isPrevStop,"Service - exoStop");

    }

    /**
     * Toggles: while isPlaying it pauses, otherwise it resumes. On resume, isPlaying and the
     * notification buttons are set by the listener's READY branch, which runs when playWhenReady
     * changes, not here.
     */
    public void exoPause(){
        if(player != null){
            if(isPlaying){
                player.setPlayWhenReady(false);
                isPaused = true;
                isPlaying = false;
                isStopped = false;
                isReconnecting = false;
                updateNotificationButtons();
                updateNotificationStatus(null, "Paused");

            }else{
                player.setPlayWhenReady(true);
                isPaused = false;
                isStopped = false;
                isReconnecting = false;
            }
        }
    }

    public boolean isPaused() {
        return isPaused;
    }

    public Boolean isPlaying() {
        return isPlaying;
    }

    public Boolean isStopped() {
        return isStopped;
    }

    public Boolean isBuffering() {
        return isBuffering;
    }

    public Boolean isReconnecting() {
        return isReconnecting;
    }

    /**
     * The task runs every second on the Timer's own thread. Each tick adds one second only while
     * playWhenReady is set, so paused time is not counted. The player is read once, since the
     * main thread may clear it meanwhile.
     */
    public void startPlayTimer() {
        playTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                SimpleExoPlayer current = player;
                if (current != null) {
                    if (current.getPlayWhenReady()) {

                        timeCount++;
                        // Example: timeCount 3725 gives hours 1, minutes 2, seconds 5, so
                        // "01:02:05". At 125 the hours are 0 and the shorter "02:05" form is used.
                        int minutes = ((timeCount / 60) % 60);
                        int hours = ((timeCount / 60) / 60);
                        int seconds = timeCount % 60;
                        if (hours > 0) {
                            playingTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        } else {
                            playingTime = String.format("%02d:%02d", minutes, seconds);
                        }
                    }
                }
            }
        };

        // Delay 0 makes the first tick run at once, so one second is counted as soon as the timer
        // starts.
        playTimer.schedule(timerTask, 0, 1000);
    }

    /**
     * timeCount is reset only when a timer was running. With no timer it keeps its value, such as
     * the initial -1.
     */
    public void stopPlayTimer() {
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
            timeCount = 0;
        }
    }

    /**
     * Besides returning the text, each call while playing and not paused rewrites the notification
     * as "[elapsed] metadata". Polling this getter is therefore what keeps the notification's
     * clock moving.
     */
    public String getPlayingTime() {
        if (timeCount > 0) {


            if(!isPaused() & isPlaying() ){
                updateNotificationStatus(getStationName(), "[" + playingTime + "] " + getMetaData());
            }

            return playingTime;
        } else {
            // While no second has been counted, the stored text is cleared and a fixed "00:00" is
            // returned.
            playingTime = "";
            return "00:00";
        }
    }

    /**
     * time is in seconds. Any running countdown is cancelled first, so calling again restarts the
     * countdown. Since the first tick runs at once, 3600 shows "00:59:59" straight away.
     */
    public void startShutdownTimer(int time) {

        stime = time;
        if (shutTimer != null) {
            shutTimer.cancel();
            shutTimer = null;
        }
        shutTimer = new Timer();


        TimerTask timerTask = new TimerTask() {
            public void run() {

                stime--;
                int minutes = ((stime / 60) % 60);
                int hours = ((stime / 60) / 60);
                int seconds = stime % 60;
                // Always hours, minutes and seconds, unlike the play timer, which drops the hours
                // when they are zero.
                shutTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);

                // When the count reaches zero, the player is stopped only if it is actively
                // playing. A paused player is left as it is, but the timer always ends. exoStop
                // releases the player that the main thread uses, so it runs there.
                if (stime < 1) {
                    if (player != null) {
                        if (player.getPlayWhenReady()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    exoStop();
                                }
                            });
                        }
                    }
                    // Cancelling from inside the task makes this run the last one, and the null
                    // field lets getShutdownTimer report "TIMER".
                    stopShutdownTimer();
                    Log.d("MainRadioService", "STOP FROM TIMER");
                }


            }

        };

        shutTimer.schedule(timerTask, 0, 1000);

    }

    public void stopShutdownTimer() {
        if (shutTimer != null) {
            shutTimer.cancel();
            shutTimer = null;

        }
    }

    /**
     * Returns "TIMER" when no countdown is running or it has reached zero. Reaching zero also
     * cancels any leftover timer as a side effect.
     */
    public String getShutdownTimer() {

        if (stime < 1) {
            stopShutdownTimer();
            return "TIMER";
        } else {
            if (shutTimer == null) {
                return "TIMER";
            }
            return shutTime;
        }
    }

    /**
     * The stored flag defaults to true, so the real check through CheckConnection runs only after
     * "ignoreconnection" has been saved as false.
     */
    public boolean connection(){

        boolean isConnected = false;
        final CheckConnection cc = new CheckConnection();

        if(gt.getThisBoolean("ignoreconnection",true)){
            isConnected = true;
        }else{
            isConnected = cc.checkNow(this.getApplicationContext());
        }
        return isConnected;
    }

    /**
     * Pauses playback when a call rings or is answered and resumes it when the line goes idle. It
     * keeps mgr and phoneStateListener in fields so that onDestroy can stop listening.
     */
    public void startCallHandler() {
        int status = 0;


        mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //when receiving call

                    if (isPlaying == true) {
                        try {

                            //pause sa rest flag
                            isPaused = true;

                            // isPlaying is still true here, so exoPause takes its pause branch,
                            // not its resume branch.
                            exoPause();
                            Intent pause = new Intent(MODE_PAUSED);
                            sendBroadcast(pause);
                            Log.d("PLAYER", "pause");

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            Log.d("ERROR","pause stop");
                        }

                    }


                    // The notification text changes on ringing even when nothing is playing.
                    updateNotificationStatus(null,"Incoming Call...");
                    Log.d("CALL", "ringing");

                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    //when idle
                    if (isPaused) {
                        try {

                            player.setPlayWhenReady(true);
                            isPaused = false;
                            Intent resume = new Intent(MODE_PLAYING);
                            sendBroadcast(resume);

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }


                    }else if(!isPlaying()){
                        updateNotificationStatus(null,"Player Ready - Press play button");
                    }



                    Log.d("CALL", "idle");

                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    //when call is answered

                    if (isPlaying == true) {
                        try {

                            player.setPlayWhenReady(false);

                            //pause sa rest flag
                            isPaused = true;
                            Intent pause = new Intent(MODE_PAUSED);
                            sendBroadcast(pause);
                            Log.d("PLAYER", "pause");

                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            Log.d("ERROR","pause stop");
                        }

                    }


                    Log.d("CALL", "calling");
                    updateNotificationStatus(null,"Outgoing Call...");

                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };  // END OF CALL LISTENER

        // mgr can be null on a device without telephony. A failed listen call is printed, not
        // thrown.
        if (mgr != null) {
            try {
                status = PhoneStateListener.LISTEN_CALL_STATE;
                mgr.listen(phoneStateListener, status);
                Log.d("MainRadioService","call manager is listeners");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Both values go to setContentText, so a non-null title is overwritten at once and only
     * bigcontent shows. startForeground with the same reqcode reposts the same notification.
     */
    public void updateNotificationStatus(String title,String bigcontent){

        if(title != null){
            builder.setContentText(title);
        }


        try{
            builder.setContentText(bigcontent);
            startForeground(reqcode, builder.build());
        }catch (Exception e){
            Log.d("MainRadioService","error: "+e.toString());
        }
    }

    /**
     * When "logo_url" is unset, its default string is what gets passed to ImageLoader. Any failure
     * is printed and the notification is left without a new icon.
     */
    public void updateNotificationLogo(){
        ImageLoader iL = new ImageLoader(this.getBaseContext());
        try {


            Bitmap url = iL.getBitmap(gt.getThisString("logo_url","updateNotificationLogo"));
            builder.setLargeIcon(url);
            startForeground(reqcode,builder.build());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every action from the flags: STOP and PAUSE while playing, STOP and RESUME while
     * paused, STOP and PLAY otherwise, then SHARE. RESUME sends PAUSE_ACTION, and exoPause's
     * toggle turns that into a resume.
     */
    public void updateNotificationButtons(){
        if(builder != null){
            builder.mActions.clear();
            //notification intent
            Intent intents = new Intent(getBaseContext(),RadioPlayerMain.class);
            String titleName = this.getStationName();
            if(openbundle != null){
                intents.putExtras(openbundle);
                // A bundle from setupPlayer overrides the stored station name as title. The same
                // name also feeds the share message below.
                titleName = openbundle.getString("name").toString();
                builder.setContentTitle(titleName);
            }else{
                builder.setContentTitle(titleName);
            }


            // From here on, tapping the notification opens RadioPlayerMain with openbundle's
            // extras. FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the
            // same request code.
            builder.setContentIntent(PendingIntent.getActivity(this.getBaseContext(), reqcode,
                    new Intent(intents).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            if(isPlaying){

                Intent nextIntent = new Intent();
                nextIntent.setAction(STOP_ACTION);
                // The play, pause and stop PendingIntents share reqcode but differ in action, so
                // the system keeps them as separate PendingIntents.
                PendingIntent nextPIntent = PendingIntent.getBroadcast(getBaseContext(),reqcode, nextIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_notification_media_stop,"STOP", nextPIntent);

                Intent backIntent = new Intent();
                backIntent.setAction(PAUSE_ACTION);
                PendingIntent backPIntent = PendingIntent.getBroadcast(getBaseContext(),reqcode, backIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_notification_media_pause,"PAUSE", backPIntent);
            }else if(isPaused){
                Intent nextIntent = new Intent();
                nextIntent.setAction(STOP_ACTION);
                PendingIntent nextPIntent = PendingIntent.getBroadcast(getBaseContext(),reqcode, nextIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_notification_media_stop,"STOP", nextPIntent);

                Intent backIntent = new Intent();
                backIntent.setAction(PAUSE_ACTION);
                PendingIntent backPIntent = PendingIntent.getBroadcast(getBaseContext(),reqcode, backIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_notification_media_play,"RESUME", backPIntent);
            }else{
                Intent nextIntent = new Intent();
                nextIntent.setAction(STOP_ACTION);
                PendingIntent nextPIntent = PendingIntent.getBroadcast(getBaseContext(),reqcode, nextIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_notification_media_stop,"STOP", nextPIntent);

                Intent backIntent = new Intent();
                backIntent.setAction(PLAY_ACTION);
                PendingIntent backPIntent = PendingIntent.getBroadcast(getBaseContext(),reqcode, backIntent, PendingIntent.FLAG_IMMUTABLE);
                builder.addAction(R.drawable.ic_notification_media_play,"PLAY", backPIntent);
            }

            //SHARE
            String sendMessage = titleName;
            // An empty title falls back to the app name, so the shared link never carries an empty
            // name.
            if("".equals(sendMessage)){
                sendMessage = this.getBaseContext().getResources().getString(R.string.app_name).toString();
            }

            // Uri.encode escapes the name, so spaces or "&" in a station name cannot break the
            // query string.
            String link = "https://share.example/shareapp/?appname="+getApplicationContext().getPackageName().toString()+"&name="+Uri.encode(sendMessage);

            intents = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
            builder.addAction(R.drawable.ic_action_stat_share,"SHARE",PendingIntent.getActivity(getBaseContext(), 0, Intent.createChooser(intents,"SHARE "+this.getBaseContext().getResources().getString(R.string.app_name)), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            //END OF SHARE


            builder.setOngoing(true);
            startForeground(reqcode,builder.build());



        }
    }

    /**
     * The stored "name" from Firebase wins. The app name is used until that key has been saved.
     */
    private String getStationName(){
        String title = getResources().getString(R.string.app_name).toString();
        return gt.getThisString("name",title);
    }
    /**
     * On Android O and later, a channel is created whose id is the agent name. The initial builder
     * is built and the service is put in the foreground right away. Every later notification
     * update reuses this builder and reqcode.
     */
    public void NotificationController(){
        _Config conf = new _Config();
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String NOTIFICATION_CHANNEL_ID = conf.getAGENT_NAME();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getStationName(), importance);

            // Lights off, no sound and a zero-length vibration pattern keep the frequent status
            // updates silent.
            mChannel.enableLights(false);
            mChannel.setVibrationPattern(new long[]{0L});
            mChannel.setSound(null, null);
            mChannel.enableVibration(true);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.

            mNotificationManager.createNotificationChannel(mChannel);


        }

        // At first, tapping opens MainActivity. updateNotificationButtons later switches the
        // target to RadioPlayerMain.
        Intent notificationIntent = new Intent(this.getBaseContext(),MainActivity.class);
        builder = new NotificationCompat.Builder(this.getBaseContext(), NOTIFICATION_CHANNEL_ID)
                .setContentText("Player Ready - Press play button")
                .setContentTitle(getStationName())
                .setSmallIcon(R.mipmap.notification_icon)
                .setAutoCancel(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                .setVibrate(new long[]{0L})
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(PendingIntent.getActivity(this.getBaseContext(), reqcode,
                        new Intent(notificationIntent).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                        PendingIntent.FLAG_IMMUTABLE));

        startForeground(reqcode,builder.build());
        Log.d("MainRadioService", "Notification created.");
    }

    /**
     * cancelAll removes every notification posted by this app, not just the player's.
     */
    public void exitNotification(){
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }
    /**
     * true turns a bound-only service into a started one, so it keeps running after clients
     * unbind. false asks it to stop itself.
     */
    public void keepAlive(boolean bool){
        if(bool){

            startService(new Intent(getApplicationContext(),getClass()));
        }else{
            stopSelf();
        }
    }



    @Override
    public void onRebind(Intent intent) {
        keepAlive(true);
    }



    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }




    //ALBUM COVER

    public static void clearAlbum() {
        // Static reset used on adverts. Clients reading getAlbumCover then get null until the next
        // lookup finishes.
        album = "";
        albumCover = null;
    }

    /**
     * A lookup starts only when both artist and track are non-empty. A null value throws inside
     * the try and is printed, so no lookup starts.
     */
    public void  updateAlbum(String artist, String track){

        try{
            String[] info = new String[]{artist,track};
            if(!info[0].equals("") && !info[1].equals("")){
                LastFMCoverAsyncTask lastfmca = new LastFMCoverAsyncTask();
                lastfmca.execute(info);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    public static Bitmap getAlbumCover() {
        return albumCover;
    }

    public String getAlbum() {
        return album;
    }

    /**
     * Fetches the cover off the main thread with the Last.fm key from conf. onPostExecute runs on
     * the main thread, stores the result in the static fields and always broadcasts
     * MODE_ALBUM_UPDATED, even when the lookup failed.
     */
    private class LastFMCoverAsyncTask extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
                try {
                    bmp = LastFmCover.getCoverImageFromTrack(conf.getLAST_FM_API(),params[0], params[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                    bmp = null;
                }

            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            albumCover = bmp;
            if(bmp != null){
                // The album name is read from LastFmCover's static field only when a cover came
                // back. Otherwise it is cleared, so name and cover stay paired.
                album = LastFmCover.album;
            }else{
                album = "";
            }
            Intent albumIntent = new Intent(MODE_ALBUM_UPDATED);
            sendBroadcast(albumIntent);
            System.out.println(album);
            System.out.println(albumCover);
        }

    }

    /**
     * Returned from onBind, so a bound client can call getService and reach the public methods
     * directly.
     */
    public class RadioBinder extends Binder {
        public MainRadioService getService() {
            return
                    MainRadioService.this;
        }
    }







    /**
     * Replaces the stored list. Example: with 3 stored and 2 new, stream_0 to stream_2 are
     * removed, "streams" is set to 2, and stream_0 and stream_1 are written.
     */
    public void setStreamArray(ArrayList<String> data){

        int counterdata = gt.getThisInt("streams");

        for(int z = 0; z < counterdata ; z++){
            String remove = "stream_"+z;
            gt.removeThisKey(remove);
        }
        gt.removeThisKey("streams");

        int size = data.size();
        gt.saveThisInt("streams",size);
        for(int x = 0; x < size ; x++){
            String key = "stream_"+x;
            String value = data.get(x);
            gt.saveThisString(key,value);
        }

    }
    public ArrayList<String> getStreamArray(){
        ArrayList<String> streamarr = new ArrayList<String>();
        // The count comes from gt.getStreamCount, not from reading "streams" here directly.
        int size = gt.getStreamCount();
        Log.d("MainRadioService","Stream Count "+size);

        // Reads keys stream_0 through stream_(size-1); any key that is missing becomes "".
        for(int x = 0; x < size ; x++){
            String key = "stream_"+x;
            String value = gt.getThisString(key,"");
            streamarr.add(value);
        }

        return streamarr;
    }

    /**
     * Chooses a stored server, saves it as "lastserver" and, unless gt.theCounter(10) returns
     * true, schedules setupPlayer on it after five seconds with a MODE_RECONNECT broadcast.
     */
    public void reconnect(){
        // With auto-reconnect off in the settings, a failed or ended stream just stops.
        if(!gt.getThisBoolean("autoconnect",true)){
            exoStop();
            return;
        }
        int size = gt.getStreamCount();
        ArrayList<String> data = getStreamArray();
        // The value from gt.getRotateServer is taken as one-based, so 1 selects stream_0. The list
        // must hold that index, or get throws.
        int ran = gt.getRotateServer(size) - 1;
        final String s = data.get(ran).toString();

        // Saved before the retry, so a PLAY button press made meanwhile also uses the new server.
        gt.saveThisString("lastserver", s);
        updateNotificationStatus(null,"Reconnecting...");

        // When this returns true, no retry is scheduled and only the notification text changes, to
        // "Reconnecting...".
        if(gt.theCounter(10)){
            //do nothing
        }else{
            // The Handler is bound to the calling thread's looper, which sets up the rotated
            // server after 5 seconds and is free meanwhile. A player stopped or replaced in the
            // meantime is left as it is.
            final Handler[] mHandler = {new Handler()};
            // The player that failed is captured so the delayed task can tell whether exoStop or a
            // new setupPlayer has run in between.
            final SimpleExoPlayer failed = player;
            Intent i = new Intent(MODE_RECONNECT);
            sendBroadcast(i);
            mHandler[0].postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (player == failed) {
                        setupPlayer(s, null);
                    }
                    mHandler[0] = null;

                    Log.d("LOOPER","running");
                }
            }, 5000);
        }


    }

    private BroadcastReceiver notiController = new BroadcastReceiver() {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(PLAY_ACTION.equals(action)){
                String lastServer = gt.getThisString("lastserver","");
                if("".equals(lastServer)){
                    lastServer = gt.getThisString("stream1","");
                    setupPlayer(lastServer,null);
                }else{
                    setupPlayer(gt.getThisString("lastserver", gt.getThisString("stream1","")),null);
                }
            }
            if(STOP_ACTION.equals(action)){
                exoStop();

            }

            if(PAUSE_ACTION.equals(action)){
                exoPause();
            }
        }
    };
    /**
     * Handles the three notification actions registered in onCreate. PLAY replays "lastserver", or
     * stored "stream1" when that is empty, with a null bundle so the current title is kept. STOP
     * calls exoStop and PAUSE toggles through exoPause.
     */
    public class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){

            String action = intent.getAction();
            if(PLAY_ACTION.equals(action)){
                String lastServer = gt.getThisString("lastserver","");
                if("".equals(lastServer)){
                    lastServer = gt.getThisString("stream1","");
                    setupPlayer(lastServer,null);
                }else{
                    // lastserver is non-empty on this path, so its stream1 default is not used
                    // here.
                    setupPlayer(gt.getThisString("lastserver", gt.getThisString("stream1","")),null);
                }
            }
            if(STOP_ACTION.equals(action)){
                exoStop();

            }

            if(PAUSE_ACTION.equals(action)){
                exoPause();
            }

        }
    }

}
