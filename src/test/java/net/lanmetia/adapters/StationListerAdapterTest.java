/*
 * Tests StationListerAdapter inside a three-column GridView, with every station logo served by a
 * local MockWebServer. The saved "selectedposition" preference picks which cell is marked. The
 * test checks each cell's name, mark and logo alpha. It then taps a cell and checks four things:
 * the saved position moves, a ProgressDialog shows, RadioPlayerMain is started with every station
 * field as an extra, and the dialog is closed once that player activity has been built from the
 * captured intent.
 */
package net.lanmetia.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.lanmetia.AppHost;
import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera.RadioPlayerMain;
import net.lanmetia.utilities.GetThis;

@RunWith(RobolectricTestRunner.class)
public class StationListerAdapterTest {
    /**
     * Image bytes returned for every logo request. The wait below needs each logo to end up as a
     * BitmapDrawable, so this body must decode as a bitmap.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    /**
     * Every key copied into a station map. After the tap, each of these must come back as a string
     * extra of the player intent.
     */
    private static final String[] KEYS = {"id", "position", "name", "slogan", "image", "about", "address",
        "stream1", "stream2", "stream3", "stream4", "stream5", "facebook", "facebookid", "twitter", "twitterid",
        "instagram", "youtube", "website", "donation", "contact_email", "request_email", "mobile", "phone",
        "schedule_enable", "dj_enable", "chat_enable", "status_enable"};

    /**
     * Each value is its key plus the index, so n = 2 gives "name2" and "stream12". "image" is then
     * overwritten with the logo URL so the adapter can fetch it.
     */
    private static HashMap<String, String> station(int n, String logo) {
        HashMap<String, String> fields = new HashMap<>();
        for (String key : KEYS) {
            fields.put(key, key + n);
        }
        fields.put("image", logo);
        return fields;
    }

    /**
     * The grid is measured and laid out at a fixed 1080x1920 before reading children. Without a
     * layout pass the GridView has no child views and getChildAt returns null. Child index equals
     * adapter position here because all three cells fit in the first row without scrolling.
     */
    private static View cell(GridView grid, int position) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.getChildAt(position);
    }

    private static ImageView logo(GridView grid, int position) {
        return cell(grid, position).findViewById(R.id.stationLogo);
    }

    @Test
    public void gridShowsStationsMarksTheSavedOneAndATapOpensThePlayer() throws Exception {
        MockWebServer server = new MockWebServer();
        // A dispatcher answers any number of requests, in any order and for any path, with the
        // same body. A fixed queue would run dry if a logo were fetched again.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(PNG));
            }
        });
        server.start();
        GetThis gt = new GetThis(AppHost.app());
        // Position 1 is expected to be the marked cell. Only that cell shows stationLogoStatus and
        // has its logo dimmed to 0.3 alpha; the others stay at 1.
        gt.saveThisInt("selectedposition", 1);
        ArrayList<HashMap<String, String>> stations = new ArrayList<>();
        for (int n = 0; n < 3; n++) {
            stations.add(station(n, server.url("/logo" + n + ".png").toString()));
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GridView grid = new GridView(host);
        grid.setNumColumns(3);
        grid.setAdapter(new StationListerAdapter(host, stations));
        host.setContentView(grid);
        // Logo loading is asynchronous, so the test waits until all three logos are bitmaps before
        // checking text, marks and alpha.
        AppHost.waitFor(() -> IntStream.range(0, 3).allMatch(n -> logo(grid, n).getDrawable() instanceof BitmapDrawable));
        for (int n = 0; n < 3; n++) {
            View cell = cell(grid, n);
            assertEquals("name" + n, ((TextView) cell.findViewById(R.id.stationName)).getText().toString());
            assertEquals(n == 1, cell.findViewById(R.id.stationLogoStatus).getVisibility() == View.VISIBLE);
            assertEquals(n == 1 ? 0.3f : 1f, logo(grid, n).getAlpha(), 0.001f);
        }
        // The server is stopped before the tap because everything after it needs no network.
        server.shutdown();

        cell(grid, 2).performClick();
        assertEquals(2, gt.getThisInt("selectedposition"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(RadioPlayerMain.class.getName(), open.getComponent().getClassName());
        for (Map.Entry<String, String> field : stations.get(2).entrySet()) {
            assertEquals(field.getKey(), field.getValue(), open.getStringExtra(field.getKey()));
        }
        // Laying the grid out again after the click shows the mark moved from cell 1 to cell 2.
        assertEquals(View.VISIBLE, cell(grid, 2).findViewById(R.id.stationLogoStatus).getVisibility());
        assertEquals(View.GONE, cell(grid, 1).findViewById(R.id.stationLogoStatus).getVisibility());

        // A database tree and a running service are set up, and autoplay is turned off, before the
        // player activity is built from the captured intent. Building it is what must close the
        // progress dialog opened by the tap.
        AppHost.database("{}");
        AppHost.startService();
        gt.saveThisBoolean("autoplay", false, "test");
        Robolectric.buildActivity(RadioPlayerMain.class, open).setup();
        AppHost.idle();
        assertFalse(progress.isShowing());
    }
}
