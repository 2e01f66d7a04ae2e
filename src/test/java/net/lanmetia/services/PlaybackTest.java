/*
 * Robolectric tests covering the path from station list to player screen to MainRadioService and
 * out to the network. Each test starts a MockWebServer and a database holding only the radio's
 * name. It then opens RadioPlayerMain with an intent whose stream extras point at server paths,
 * and watches the player's buttons, the foreground notification, broadcasts and the requests the
 * server receives. Responses are enqueued in the order the service will ask for them, and path()
 * reads recorded requests in that arrival order. The cases cover autoplay and notification
 * controls, ICY titles, reconnect rules, the server menu, the Last.fm album lookup through the
 * lastfm.api.root property, and replacing the station with a new intent.
 */
package net.lanmetia.services;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static net.lanmetia.AppHost.app;
import static net.lanmetia.AppHost.idle;
import static net.lanmetia.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import net.lanmetia.AppHost;
import net.lanmetia.radyobandera.MainActivity;
import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera.RadioPlayerMain;
import net.lanmetia.utilities.GetThis;

import se.greenbird.exoplayershoutcast.Metadata;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Station extras; station() gives each an empty string, so the player finds every key.
     */
    private static final String[] KEYS = {"id", "name", "slogan", "image", "about", "address",
            "stream1", "stream2", "stream3", "stream4", "stream5", "facebook", "facebookid", "twitter",
            "twitterid", "instagram", "youtube", "website", "donation", "contact_email", "request_email",
            "mobile", "phone", "schedule_enable", "dj_enable", "chat_enable", "status_enable"};
    private MockWebServer server;
    private MainRadioService service;
    private GetThis gt;
    /**
     * Paths already taken from the server; takeRequest removes each one from the server's queue,
     * so they are kept here to let path(i) be read repeatedly.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        gt = new GetThis(app());
        // The database holds only the radio name and no stations.
        AppHost.database(info(""));
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so a Last.fm root set by one test does not leak into later tests.
        System.clearProperty("lastfm.api.root");
        server.shutdown();
    }

    @Test
    public void tappingStationShowsDialogAndOpensPlayerWithItsFields() throws Exception {
        Intent station = station("s1", "Test FM", url("/a"), url("/b"));
        station.putExtra("slogan", "Hits").putExtra("about", "About us").putExtra("phone", "123");
        JSONObject row = new JSONObject().put("position", "1");
        for (String k : KEYS) {
            // The database keeps the about text under "description", so the row maps that key
            // while the intent keeps "about".
            row.put(k.equals("about") ? "description" : k, station.getStringExtra(k));
        }
        // Stations sit under radiolist.radyobandera.stations, keyed by station id.
        AppHost.database("{\"radiolist\":{\"radyobandera\":{\"info\":{},\"stations\":{\"s1\":" + row + "}}}}");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.startService();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.listView).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping a station must show a progress dialog and start the player with every extra
        // equal to the row's field; once the player is set up and idle, the dialog must be gone.
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RadioPlayerMain.class.getName(), started.getComponent().getClassName());
        for (String k : KEYS) {
            assertEquals(k, station.getStringExtra(k), started.getStringExtra(k));
        }
        Robolectric.buildActivity(RadioPlayerMain.class, started).setup();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void autoplayPlaysFirstStreamAndNotificationActionsControlIt() throws Exception {
        // Nothing is enqueued yet, so the first stream request gets no reply and the player stays
        // in its connecting state long enough to be seen.
        Activity player = open(station("s1", "Test FM", url("/a"), url("/b"))).get();

        // The stream is served only once the connecting state has been seen.
        waitFor(() -> shown(player, R.id.menuActionAnimation));
        assertFalse(shown(player, R.id.menuActionPlay) || shown(player, R.id.menuActionStop));
        assertEquals("Loading...", note(Notification.EXTRA_TEXT));
        // Two bodies: one for autoplay, one for the replay after the stop below.
        server.enqueue(stream());
        server.enqueue(stream());
        waitFor(() -> shown(player, R.id.menuActionStop));
        assertFalse(shown(player, R.id.menuActionPlay) || shown(player, R.id.menuActionAnimation));
        assertEquals("Test FM", note(Notification.EXTRA_TITLE));
        // While playing, the actions are STOP, PAUSE and SHARE; actions() adds a space after each
        // title.
        assertEquals("STOP PAUSE SHARE ", actions());
        TextView timer = player.findViewById(R.id.playingTimer);
        waitFor(() -> timer.getText().toString().matches("00:0[1-9]"));
        assertTrue(note(Notification.EXTRA_TEXT).startsWith("[00:0"));

        player.findViewById(R.id.menuActionStop).performClick();
        idle();
        assertTrue(shown(player, R.id.menuActionPlay) && !shown(player, R.id.menuActionStop));
        assertEquals("Stopped", note(Notification.EXTRA_TEXT));
        // Once stopped, PAUSE becomes PLAY.
        assertEquals("STOP PLAY SHARE ", actions());

        app().sendBroadcast(new Intent(MainRadioService.PLAY_ACTION));
        waitFor(() -> shown(player, R.id.menuActionStop));
        // Playing again after a stop requests the first stream, /a, and not the second.
        assertEquals("/a", path(1));
        app().sendBroadcast(new Intent(MainRadioService.PAUSE_ACTION));
        idle();
        assertEquals("Paused", note(Notification.EXTRA_TEXT));
        assertTrue(shown(player, R.id.menuActionPlay) && !service.isPlaying());
        app().sendBroadcast(new Intent(MainRadioService.STOP_ACTION));
        idle();
        assertEquals("Stopped", note(Notification.EXTRA_TEXT));
        assertFalse(service.getRadioStatus());
    }

    @Test
    public void streamTitleReachesServiceAndStoredNowPlaying() throws Exception {
        // metaint 16 tells the reader to expect a metadata block after every 16 audio bytes,
        // matching the body icy() builds.
        server.enqueue(stream().setHeader("icy-metaint", "16").setBody(icy("Artist - Song")));
        open(station("s1", "Test FM", url("/a")));

        waitFor(() -> "Artist - Song".equals(gt.getThisString("nowplaying", "")));
        assertEquals("Artist - Song", service.getMetaData());
    }

    @Test
    public void nowPlayingTextFollowsLiveAdvertAndShowRules() throws Exception {
        service = AppHost.startService();
        // Rules checked in order: empty artist and song give LIVE!; "Advert:" as artist or song
        // gives COMMERCIAL BREAK!; a show with null artist and song gives the show name; an empty
        // show gives LIVE!; an artist alone gives "Band - ".
        assertEquals("LIVE!", meta("", "", null));
        assertEquals("COMMERCIAL BREAK!", meta("Advert:", "Spot", null));
        assertEquals("COMMERCIAL BREAK!", meta("Band", "Advert:", null));
        assertEquals("Morning Show", meta(null, null, "Morning Show"));
        assertEquals("LIVE!", meta(null, null, ""));
        assertEquals("Band - ", meta("Band", null, null));
        idle();
        // Each metadata call must broadcast MODE_METADATA_UPDATED once, so six calls give six
        // broadcasts.
        assertEquals(6, shadowOf(app()).getBroadcastIntents().stream()
                .filter(i -> MainRadioService.MODE_METADATA_UPDATED.equals(i.getAction())).count());
    }

    @Test
    public void errorOrEndReconnectsToNextServerAndReadyResetsTheCount() throws Exception {
        // Ten tries counted before: with no reset, no reconnect would follow.
        gt.saveThisInt("reconnectcount", 10);
        // The short body ends soon after playback is ready, and the 404 fails the next request.
        server.enqueue(new MockResponse().setBody("short stream"));
        server.enqueue(new MockResponse().setResponseCode(404));
        open(station("s1", "Test FM", url("/a"), url("/b")));

        // Ten tries were counted before: only the READY of the first stream lets the end reconnect.
        waitFor(() -> server.getRequestCount() >= 3);
        // Expected sequence: /a plays the short body; its end brings a second request to /a; that
        // request's 404 moves on to /b, which is also saved as lastserver.
        assertEquals("/a", path(0));
        assertEquals("/a", path(1));
        assertEquals("/b", path(2));
        assertEquals(url("/b"), gt.getThisString("lastserver", ""));
    }

    @Test
    public void reconnectWaitsFiveSecondsWithoutHoldingTheMainThread() throws Exception {
        service = AppHost.startService();
        server.enqueue(stream());
        service.setStreamArray(new ArrayList<>(Arrays.asList(url("/a"))));
        // The reconnect must not start the stream at once: after idling, the status is still off,
        // and only advancing the main looper clock by five seconds starts it, so the wait is
        // posted as delayed main-looper work.
        service.reconnect();
        idle();
        assertFalse(service.getRadioStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.getRadioStatus());
    }

    @Test
    public void errorDoesNotReconnectWithAutoconnectOffOrAfterTenTries() throws Exception {
        // With autoconnect off, a 404 must stop the player: play button shown, MODE_STOPPED
        // broadcast, "Stopped" note, and no second request.
        gt.saveThisBoolean("autoconnect", false, "test");
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        Activity player = open(station("s1", "Test FM", url("/a"), url("/b"))).get();

        waitFor(() -> shown(player, R.id.menuActionPlay) && server.getRequestCount() == 1);
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> MainRadioService.MODE_STOPPED.equals(i.getAction())));
        assertEquals("Stopped", note(Notification.EXTRA_TEXT));
        assertRequestCountStays(1);

        gt.saveThisBoolean("autoconnect", true, "test");
        // Autoconnect back on but the count already at ten: pressing play makes one request, and
        // its 404 must not lead to a third.
        gt.saveThisInt("reconnectcount", 10);
        player.findViewById(R.id.menuActionPlay).performClick();
        waitFor(() -> server.getRequestCount() >= 2);
        assertRequestCountStays(2);
    }

    @Test
    public void serverMenuListsEachServerOnceAndPlaysOrStoresTheChoice() throws Exception {
        server.enqueue(stream());
        server.enqueue(stream());
        Activity player = open(station("s1", "Test FM", url("/a"), url("/b"), url("/c"))).get();
        waitFor(service::isPlaying);

        LinearLayout menu = serverMenu(player);
        // Four children for three servers: the rows for servers 1 to 3 sit at indices 1 to 3.
        assertEquals(4, menu.getChildCount());
        assertEquals("STREAMING SERVER URL 3", ((TextView) menu.getChildAt(3)).getText().toString());
        // With autoplay on, choosing server 2 must play /b at once as the second request.
        menu.getChildAt(2).performClick();
        waitFor(() -> server.getRequestCount() == 2 && service.isPlaying());
        assertEquals("/b", path(1));

        // With autoplay off, choosing server 3 only saves it as lastserver; no request is made and
        // the current stream keeps playing.
        gt.saveThisBoolean("autoplay", false, "test");
        serverMenu(player).getChildAt(3).performClick();
        assertEquals(url("/c"), gt.getThisString("lastserver", ""));
        assertRequestCountStays(2);
        assertTrue(service.isPlaying());
    }

    @Test
    public void newMetadataFetchesAlbumCoverFromLastFm() throws Exception {
        // The album cover is static, so it is cleared to keep a cover from an earlier test from
        // passing this one.
        MainRadioService.clearAlbum();
        AppHost.database(info("\"enablealbum\":true"));
        System.setProperty("lastfm.api.root", url("/lastfm/"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(stream().setHeader("icy-metaint", "16").setBody(icy("Artist - Song")));
        // Last.fm reply whose extralarge image points back at this server, so the cover download
        // is the third request.
        server.enqueue(new MockResponse().setBody("{\"track\":{\"album\":{\"title\":\"T\",\"image\":[{\"#text\":\""
                + url("/cover.png") + "\",\"size\":\"extralarge\"}]}}}"));
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        open(station("s1", "Test FM", url("/a")));

        waitFor(() -> MainRadioService.getAlbumCover() != null);
        assertEquals("T", service.getAlbum());
        // Requests arrive as stream, then track.getInfo with the artist and song split from
        // "Artist - Song", then the cover image.
        assertTrue(path(1).contains("method=track.getInfo") && path(1).contains("artist=Artist&track=Song"));
        assertEquals("/cover.png", path(2));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> MainRadioService.MODE_ALBUM_UPDATED.equals(i.getAction())));
    }

    @Test
    public void secondStationOpenedOnTopShowsAndPlaysIt() throws Exception {
        server.enqueue(stream());
        server.enqueue(stream());
        ActivityController<RadioPlayerMain> controller = open(station("s1", "Test FM", url("/a")));
        waitFor(service::isPlaying);

        // The new station arrives through newIntent while paused; on resume the player must switch
        // to /b and show the new name in its toolbar.
        controller.pause().newIntent(station("s2", "Other FM", url("/b"))).resume();
        waitFor(() -> server.getRequestCount() == 2 && service.isPlaying());
        assertEquals("/b", path(1));
        assertEquals("Other FM", ((TextView) controller.get().findViewById(R.id.toolbarTitle)).getText().toString());
    }

    private ActivityController<RadioPlayerMain> open(Intent station) throws Exception {
        // The service is started before the player is built, so the player finds it running.
        service = AppHost.startService();
        ActivityController<RadioPlayerMain> controller = Robolectric.buildActivity(RadioPlayerMain.class, station).setup();
        // Runs main-looper work the player posted during setup, such as starting the stream.
        idle();
        return controller;
    }

    /**
     * Streams fill stream1, stream2 and so on in order; any stream extras left over stay empty.
     */
    private static Intent station(String id, String name, String... streams) {
        Intent intent = new Intent(app(), RadioPlayerMain.class);
        for (String k : KEYS) {
            intent.putExtra(k, "");
        }
        intent.putExtra("id", id).putExtra("name", name).putExtra("status_enable", "true");
        for (int n = 0; n < streams.length; n++) {
            intent.putExtra("stream" + (n + 1), streams[n]);
        }
        return intent;
    }

    private static String info(String extra) {
        // extra is raw JSON members appended inside info; an empty string leaves only the name.
        return "{\"radiolist\":{\"radyobandera\":{\"info\":{\"name\":\"Test Radio\"" + (extra.isEmpty() ? "" : "," + extra) + "}}}}";
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private String path(int index) throws Exception {
        // Takes requests in arrival order, waiting up to ten seconds for each, until the asked
        // index exists.
        while (requests.size() <= index) {
            requests.add(server.takeRequest(10, SECONDS).getPath());
        }
        return requests.get(index);
    }

    /** Lets a pending reply and any retry it would cause run, then checks no request followed. */
    private void assertRequestCountStays(int count) throws Exception {
        // The sleeps and three idle passes let a late reply arrive, let its handler post a retry,
        // and let that retry reach the server before counting.
        Thread.sleep(300);
        for (int n = 0; n < 3; n++) {
            idle();
        }
        Thread.sleep(300);
        assertEquals(count, server.getRequestCount());
    }

    private static MockResponse stream() {
        // Two million zero bytes at 4096 bytes per 100 ms is about 41 KB/s, so the stream lasts
        // close to 49 seconds.
        return new MockResponse().setBody(new Buffer().write(new byte[2_000_000])).throttleBody(4096, 100, MILLISECONDS);
    }

    /** An ICY body: one title block after the first 16 audio bytes, then empty blocks. */
    private static Buffer icy(String title) {
        // ICY metadata length is the length byte times 16, so the byte 2 below announces a 32-byte
        // block; "StreamTitle='Artist - Song';" is 28 bytes and fits, with zero padding after it.
        byte[] block = new byte[32];
        byte[] text = ("StreamTitle='" + title + "';").getBytes();
        System.arraycopy(text, 0, block, 0, text.length);
        Buffer body = new Buffer().write(new byte[16]).writeByte(2).write(block);
        // Each later interval is 16 audio bytes and a zero length byte, meaning no metadata.
        for (int n = 0; n < 20_000; n++) {
            body.write(new byte[16]).writeByte(0);
        }
        return body;
    }

    private String meta(String artist, String song, String show) {
        // Only artist, song and show are set; the other five Metadata fields are null.
        service.onMetadataReceived(new Metadata(artist, song, show, null, null, null, null, null));
        return service.getMetaData();
    }

    private LinearLayout serverMenu(Activity player) {
        player.findViewById(R.id.serverButton).performClick();
        return (LinearLayout) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String note(String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing.
        return String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(key));
    }

    private String actions() {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            titles.append(action.title).append(' ');
        }
        return titles.toString();
    }
}
