/*
 * Robolectric tests that drive the station player screen against a running MainRadioService.
 * Before each test the database is set to an empty object and a fresh service is started. Each
 * player is built from an intent that carries every station field. Where sound must be playing,
 * stream1 points at a MockWebServer path that serves a slow, silent body. Shared helpers open the
 * sleep-timer popup and read its rows, read view texts, find the one visible volume icon, and scan
 * recorded broadcasts, so each test can check one behaviour of the screen: timer countdown and
 * cancel, volume bar and keys, call pause and resume, share links, and ad views.
 */
package net.lanmetia.radyobandera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import net.lanmetia.AppHost;
import net.lanmetia.services.MainRadioService;
import net.lanmetia.utilities.GetThis;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Station extras for the player intent; controller gives each an empty string first, so only
     * the fields a test overrides carry values and no key is absent.
     */
    private static final String[] FIELDS = ("id name slogan image about address stream1 stream2 stream3 stream4"
            + " stream5 facebook facebookid twitter twitterid instagram youtube website donation contact_email"
            + " request_email mobile phone schedule_enable dj_enable chat_enable status_enable").split(" ");
    private final MockWebServer server = new MockWebServer();
    /**
     * Preference helper over the app context; the banner and native tests save strings through it
     * before opening a player, which reads them at creation.
     */
    private final GetThis gt = new GetThis(AppHost.app());
    private MainRadioService service;

    /**
     * An empty JSON database means no stations are loaded, so each test controls its station only
     * through the intent.
     */
    @Before
    public void startService() throws Exception {
        AppHost.database("{}");
        service = AppHost.startService();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Enqueues one 64 KiB body of zero bytes, throttled to 1024 bytes per second, so it lasts
     * about 64 seconds and playback stays up for the whole test; each call serves one connection
     * only.
     */
    private String stream() {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[64 * 1024]))
                .throttleBody(1024, 1, TimeUnit.SECONDS));
        return server.url("/live").toString();
    }

    /**
     * setup() takes the activity through create, start and resume, so the returned player is
     * already on screen.
     */
    private RadioPlayerMain open(String name, String stream1) {
        return controller(name, stream1).get();
    }

    private ActivityController<RadioPlayerMain> controller(String name, String stream1) {
        Intent intent = new Intent(AppHost.app(), RadioPlayerMain.class);
        for (String field : FIELDS) {
            intent.putExtra(field, "");
        }
        // These four overrides are the only non-empty extras; every other station field stays an
        // empty string.
        intent.putExtra("id", "s1").putExtra("name", name).putExtra("stream1", stream1).putExtra("status_enable", "true");
        return Robolectric.buildActivity(RadioPlayerMain.class, intent).setup();
    }

    private RadioPlayerMain playing(String name) throws Exception {
        RadioPlayerMain player = open(name, stream());
        // Blocks until the service reports playing, so callers begin with audio running rather
        // than still connecting.
        AppHost.waitFor(service::isPlaying);
        return player;
    }

    private List<TextView> timerMenu(RadioPlayerMain player) {
        // Clicking the holder shows the timer popup; getLatestPopupWindow then returns it.
        player.sleepTimerHolder.performClick();
        LinearLayout content = (LinearLayout) shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
        List<TextView> rows = new ArrayList<>();
        // Starts at 1 to leave out the popup's first child, so the returned rows line up with the
        // indices tests click.
        for (int i = 1; i < content.getChildCount(); i++) {
            rows.add((TextView) content.getChildAt(i));
        }
        return rows;
    }

    private static List<String> texts(List<TextView> rows) {
        List<String> texts = new ArrayList<>();
        for (TextView row : rows) {
            texts.add(row.getText().toString());
        }
        return texts;
    }

    private static String text(RadioPlayerMain player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * True if any broadcast recorded since the last clear had this action; the record builds up
     * across a test, so callers clear it before a step they want to check alone.
     */
    private boolean sent(String action) {
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Choosing 30 minutes must start a visible countdown; a two-second timer then reaches zero
     * quickly, stops playback, restores the SLEEP label and the play button, and shows the stop
     * toast.
     */
    @Test
    public void sleepTimerCountsDownOnPlayerAndStopsPlaybackAtZero() throws Exception {
        RadioPlayerMain player = playing("Test FM");
        List<TextView> rows = timerMenu(player);
        assertEquals(Arrays.asList("30 MINUTES", "1 HOUR", "2 HOURS", "3 HOURS", "4 HOURS", "5 HOURS", "6 HOURS"),
                texts(rows));
        rows.get(0).performClick();
        // "00:29:5" means the countdown has started below 00:30:00 and is in its first ten
        // seconds.
        AppHost.waitFor(() -> player.sleepTimer.getText().toString().startsWith("00:29:5"));
        // A two-second timer set straight on the service reaches zero within seconds instead of
        // half an hour.
        service.startShutdownTimer(2);
        AppHost.waitFor(() -> !service.isPlaying());
        AppHost.waitFor(() -> "SLEEP".equals(player.sleepTimer.getText().toString()));
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, player.findViewById(R.id.menuActionPlay).getVisibility());
        assertEquals("TIMERS UP - RADIO STOP", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepTimerMenuOffersCancelOnlyWhileTimerRuns() throws Exception {
        // An empty stream1 is enough here: the timer runs without any playback.
        RadioPlayerMain player = open("Test FM", "");
        // Row 1 is "1 HOUR", so the countdown then reads 00:59:5x.
        timerMenu(player).get(1).performClick();
        AppHost.waitFor(() -> player.sleepTimer.getText().toString().startsWith("00:59:5"));
        List<TextView> rows = timerMenu(player);
        assertEquals("CANCEL TIMER", rows.get(0).getText().toString());
        // While a timer runs, the menu holds eight rows: CANCEL TIMER first, then the seven
        // durations.
        assertEquals(8, rows.size());
        rows.get(0).performClick();
        assertEquals("SLEEP", player.sleepTimer.getText().toString());
        // "TIMER" is the service's text when no timer is set.
        assertEquals("TIMER", service.getShutdownTimer());
        assertEquals("SLEEP TIMER CANCELLED", ShadowToast.getTextOfLatestToast());
        assertEquals("30 MINUTES", timerMenu(player).get(0).getText().toString());
    }

    @Test
    public void timerTextsShowMinutesThenHours() throws Exception {
        assertEquals("TIMER", service.getShutdownTimer());
        // 3725 seconds is 1 h 2 min 5 s, so one second later the text reads 01:02:04 in hours,
        // minutes, seconds.
        service.startShutdownTimer(3725);
        AppHost.waitFor(() -> "01:02:04".equals(service.getShutdownTimer()));
        service.stopShutdownTimer();
        assertEquals("TIMER", service.getShutdownTimer());
        // Before any playback the elapsed time is "00:00", in minutes and seconds.
        assertEquals("00:00", service.getPlayingTime());
        service.setupPlayer(stream(), null);
        AppHost.waitFor(() -> service.getPlayingTime().matches("00:0[1-9]"));
        // Sets the private elapsed counter to 3599 (59:59), so the next ticks cross one hour and
        // the text must change to the 01:00:0x form.
        Field count = MainRadioService.class.getDeclaredField("timeCount");
        count.setAccessible(true);
        count.setInt(service, 3599);
        AppHost.waitFor(() -> service.getPlayingTime().matches("01:00:0\\d"));
    }

    /**
     * java.util.Timer names its threads "Timer-" plus a number; any such thread created after the
     * snapshot must end within two seconds of the player being destroyed.
     */
    @Test
    public void closedPlayerLeavesNoTimerThreadRunning() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<RadioPlayerMain> closed = controller("Test FM", "");
        AppHost.idle();
        closed.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    @Test
    public void playWithoutAnyServerStartsNothing() {
        // With no stream URL, pressing play must leave the service with no radio status.
        RadioPlayerMain player = open("Test FM", "");
        player.findViewById(R.id.menuActionPlay).performClick();
        assertFalse(service.getRadioStatus());
    }

    @Test
    public void volumeBarAndKeysSetMusicVolumeWithPercentAndIcon() {
        RadioPlayerMain player = open("Test FM", "");
        AudioManager audio = AppHost.app().getSystemService(AudioManager.class);
        SeekBar bar = player.findViewById(R.id.volume);
        // Bar progress is in stream volume steps, from 0 to this maximum.
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        bar.setProgress(0);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0%", text(player, R.id.textVolume));
        assertEquals(R.id.volumeMute, icon(player));
        bar.setProgress(max);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", text(player, R.id.textVolume));
        assertEquals(R.id.volumeNormalMax, icon(player));
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(max - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The percent text is integer division of step times 100 by the maximum; with a maximum of
        // 15, step 14 shows 1400 / 15 = 93%.
        assertEquals((max - 1) * 100 / max + "%", text(player, R.id.textVolume));
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Half and a sixth of the maximum select the mid and min icons.
        bar.setProgress(max / 2);
        assertEquals(R.id.volumeNormalMid, icon(player));
        bar.setProgress(max / 6);
        assertEquals(R.id.volumeNormalMin, icon(player));
    }

    /**
     * Returns the id of the one visible volume icon and fails if a second is visible; returns 0 if
     * none is visible.
     */
    private static int icon(RadioPlayerMain player) {
        int shown = 0;
        for (int id : new int[] {R.id.volumeMute, R.id.volumeNormalMin, R.id.volumeNormalMid, R.id.volumeNormalMax}) {
            if (player.findViewById(id).getVisibility() == View.VISIBLE) {
                assertEquals("one icon only", 0, shown);
                shown = id;
            }
        }
        return shown;
    }

    /**
     * For both a ringing and an answered call, the call state must pause playback and broadcast
     * MODE_PAUSED, and a return to idle must resume playback and broadcast MODE_PLAYING.
     */
    @Test
    public void ringingOrAnsweredCallPausesAndIdleResumes() throws Exception {
        playing("Test FM");
        TelephonyManager phone = service.getSystemService(TelephonyManager.class);
        int[] calls = {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK};
        for (int call : calls) {
            // Cleared before each state change so sent() sees only the broadcasts caused by that
            // change.
            shadowOf(AppHost.app()).clearBroadcastIntents();
            shadowOf(phone).setCallState(call);
            AppHost.idle();
            assertTrue(service.isPaused());
            assertTrue(sent(MainRadioService.MODE_PAUSED));
            shadowOf(AppHost.app()).clearBroadcastIntents();
            shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
            AppHost.waitFor(service::isPlaying);
            assertTrue(sent(MainRadioService.MODE_PLAYING));
            assertFalse(service.isPaused());
        }
    }

    @Test
    public void shareMenuAndNotificationOfferLinkWithStationName() throws Exception {
        // A name with an ampersand and spaces checks that the name is encoded in the link and
        // decodes back exactly.
        RadioPlayerMain player = playing("Rock & Roll FM");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Notification.Action share = null;
        for (Notification.Action action : notification.actions) {
            if ("SHARE".equals(action.title.toString())) {
                share = action;
            }
        }
        // The notification action titled SHARE holds a pending intent whose saved intent must be
        // the chooser; the menu item must start the same kind of chooser.
        assertSharesStation(shadowOf(share.actionIntent).getSavedIntent());
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        assertSharesStation(shadowOf(player).getNextStartedActivity());
    }

    /**
     * Expects a chooser that wraps ACTION_SEND, whose text is a URL with the app's package name as
     * appname and the station name as name.
     */
    private static void assertSharesStation(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri link = Uri.parse(send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(AppHost.app().getPackageName(), link.getQueryParameter("appname"));
        assertEquals("Rock & Roll FM", link.getQueryParameter("name"));
    }

    @Test
    public void playerBannerShownOnlyWhenShowBannerTrueAndIdSet() {
        // Both a non-empty banner id and show_banner "true" are needed for the banner; each later
        // open reads the changed preferences, so the player must hide the banner if either is
        // missing.
        gt.saveThisString("banner_id", "ca-app-pub-1/1");
        gt.saveThisString("show_banner", "true");
        RadioPlayerMain player = open("Test FM", "");
        assertEquals(View.VISIBLE, player.adsBanner.getVisibility());
        assertEquals(1, player.adsBanner.getChildCount());
        AdView banner = (AdView) player.adsBanner.getChildAt(0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
        gt.saveThisString("show_banner", "false");
        assertEquals(View.GONE, open("Test FM", "").adsBanner.getVisibility());
        gt.saveThisString("show_banner", "true");
        gt.saveThisString("banner_id", "");
        assertEquals(View.GONE, open("Test FM", "").adsBanner.getVisibility());
    }

    @Test
    public void nativePanelWithNativeIdOpensPlayerWithoutCrash() {
        // Without a native id no video controller exists; with one set, it is created once posted
        // main-thread work has run.
        assertNull(open("Test FM", "").mVideoController);
        gt.saveThisString("native_id", "ca-app-pub-1/2");
        RadioPlayerMain player = open("Test FM", "");
        AppHost.idle();
        assertNotNull(player.mVideoController);
    }
}
