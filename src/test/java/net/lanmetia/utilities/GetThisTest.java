/*
 * Checks, under Robolectric, the saved-value helpers of GetThis built on the application context
 * from AppHost: the reconnect counter, the server rotation, the count of filled stream slots and
 * the theme resource lookups. Each test writes through the saveThis methods and reads back through
 * the getters, so the order of calls within a test matters, and each test relies on starting with
 * no saved values.
 */
package net.lanmetia.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.lanmetia.AppHost;
import net.lanmetia.radyobandera.R;

@RunWith(RobolectricTestRunner.class)
public class GetThisTest {
    private final GetThis gt = new GetThis(AppHost.app());

    @Test
    public void reconnectCounterStopsAtMaxThenRestartsAndAForcedStopWinsOnce() {
        // With a maximum of 3 the first two calls give false and the third gives true, after which
        // the counter reads 1, so hitting the maximum both reports true and restarts the count.
        assertFalse(gt.theCounter(3));
        assertFalse(gt.theCounter(3));
        assertTrue(gt.theCounter(3));
        assertEquals(1, gt.getCounter());
        assertFalse(gt.theCounter(3));
        // A maximum of 0 never reports true by counting alone.
        assertFalse(gt.theCounter(0));
        assertFalse(gt.theCounter(0));
        // The saved forcestopreconnect flag makes the next call true once; that call clears the
        // flag, so the call after it is false again.
        gt.saveThisBoolean("forcestopreconnect", true, "test");
        assertTrue(gt.theCounter(0));
        assertFalse(gt.getThisBoolean("forcestopreconnect", true));
        assertFalse(gt.theCounter(0));
    }

    @Test
    public void rotateServerCyclesThroughServersAndClampsAStoredValueAboveMax() {
        int[] turns = new int[5];
        for (int i = 0; i < turns.length; i++) {
            turns[i] = gt.getRotateServer(3);
        }
        // Five calls with a maximum of 3 wrap from 3 back to 1.
        assertArrayEquals(new int[] {1, 2, 3, 1, 2}, turns);
        assertEquals(1, gt.getRotateServer(1));
        assertEquals(1, gt.getRotateServer(1));
        // A maximum of 1, and also of 0, keeps giving 1.
        assertEquals(1, gt.getRotateServer(0));
        // A saved 5 lies above the maximum of 3, so the next call is held at 3 and the one after
        // wraps to 1.
        gt.saveThisInt("rotateserver", 5);
        assertEquals(3, gt.getRotateServer(3));
        assertEquals(1, gt.getRotateServer(3));
    }

    @Test
    public void streamCountCountsFilledSlotsAcrossGaps() {
        assertEquals(0, gt.getStreamCount());
        // Slots 0, 2 and 4 hold URLs while slot 1 is empty and slot 3 is never saved, so the count
        // is 3: gaps are skipped rather than ending the scan, and blanking slot 0 then gives 2.
        gt.saveThisString("stream_0", "http://127.0.0.1/a");
        gt.saveThisString("stream_1", "");
        gt.saveThisString("stream_2", "http://127.0.0.1/b");
        gt.saveThisString("stream_4", "http://127.0.0.1/c");
        assertEquals(3, gt.getStreamCount());
        gt.saveThisString("stream_0", "");
        assertEquals(2, gt.getStreamCount());
    }

    @Test
    public void themeLookupsFallBackToBlackWhiteForAnUnknownColour() {
        assertArrayEquals(new int[] {R.style.AppTheme_Blue, R.drawable.gradient_player_blue,
            R.drawable.button_effect_blue, R.drawable.button_radius_blue}, themes());
        // A colour name with no match falls back to the black-white set.
        gt.saveThisString("themecolor", "no-such-colour");
        assertArrayEquals(new int[] {R.style.AppTheme_BlackWhite, R.drawable.gradient_player_blackwhite,
            R.drawable.button_effect_blackwhite, R.drawable.button_radius_blackwhite}, themes());
        gt.saveThisString("themecolor", "teal");
        assertArrayEquals(new int[] {R.style.AppTheme_Teal, R.drawable.gradient_player_teal,
            R.drawable.button_effect_teal, R.drawable.button_radius_teal}, themes());
    }

    /**
     * Order is theme, player gradient, player button effect and button radius, matching the
     * expected arrays.
     */
    private int[] themes() {
        return new int[] {gt.getTheme(), gt.getGradientTheme(), gt.getPlayerButtonTheme(), gt.getButtonTheme()};
    }
}
