/*
 * Tests the main screen, station list, app settings, theme dialog and about tab. Each test seeds a
 * database tree under radiolist/radyobandera through AppHost.database and opens MainActivity. It
 * starts MainRadioService, then checks what reaches GetThis preferences, broadcasts, views and
 * started intents. Server-side changes are made by writing through FirebaseDatabase references;
 * AppHost.idle or waitFor then lets listeners run before asserting.
 */
package net.lanmetia.radyobandera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import net.lanmetia.AppHost;
import net.lanmetia.adapters.ThemeAdapter;
import net.lanmetia.services.MainRadioService;
import net.lanmetia.tabs.TabStations;
import net.lanmetia.utilities.GetThis;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String DEV_SITE = "https://dev.example/";
    private static final String STORE = "https://play.google.com/store/apps/developer?id=Dev+Id";
    /**
     * The info members are written with single quotes; database() turns them into double quotes.
     */
    private static final String INFO = "'about':'Old about','developer_id':'Dev+Id','developer_website':'"
            + DEV_SITE + "','themecolor':'blue','image':'http://logo/a.png','enablealbum':false";
    /**
     * Positions are 3, 1 and 2, and the third station is disabled. Ordered by position the rows
     * read First, Hidden, Third.
     */
    private static final String STATIONS = station("s1", "3", "Third", "Slogan 3", "true") + ","
            + station("s2", "1", "First", "", "true") + "," + station("s3", "2", "Hidden", "x", "false");

    /**
     * Builds one station member whose position and enable flag are kept as strings.
     */
    private static String station(String key, String position, String name, String slogan, String enable) {
        return "'" + key + "':{'id':'" + key + "','position':'" + position + "','name':'" + name
                + "','slogan':'" + slogan + "','status_enable':'" + enable + "'}";
    }

    private static void database(String info) throws Exception {
        database(info, STATIONS);
    }

    private static void database(String info, String stations) throws Exception {
        // Every single quote becomes a double quote. So a value with an apostrophe would break the
        // JSON, and none of the values used here has one.
        AppHost.database(("{'radiolist':{'radyobandera':{'info':{" + info + "},'stations':{" + stations
                + "}}}}").replace('\'', '"'));
    }

    private static GetThis prefs() {
        return new GetThis(AppHost.app());
    }

    private static String pref(String key) {
        return prefs().getThisString(key, null);
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * Builds MainActivity, starts the service it asked for, and waits until the station list has
     * at least one row.
     */
    private static ActivityController<MainActivity> openMain() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.startService();
        AppHost.waitFor(() -> list(main.get()).getChildCount() > 0);
        return main;
    }

    /**
     * Keeps recorded broadcasts whose action is wanted, in order and with duplicates. This lets
     * tests assert sequences such as two DATA_UPDATED before THEME_UPDATED.
     */
    private static List<String> actions(String... wanted) {
        List<String> seen = new ArrayList<>();
        for (Intent intent : shadowOf(AppHost.app()).getBroadcastIntents()) {
            if (Arrays.asList(wanted).contains(intent.getAction())) {
                seen.add(intent.getAction());
            }
        }
        return seen;
    }

    /**
     * Pops the next started activity. It returns null when nothing was opened; otherwise it
     * asserts ACTION_VIEW and returns the viewed URI.
     */
    private static String nextViewed(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Writes one info key directly. Both the service and the about tab then receive it as a remote
     * change.
     */
    private static void serverSetsInfo(String key, String value) {
        FirebaseDatabase.getInstance().getReference("radiolist/radyobandera/info/" + key).setValue(value);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int orientation(View row) {
        return ((LinearLayout) row.findViewById(R.id.listView)).getOrientation();
    }

    private static boolean checked(View row) {
        return ((RadioButton) row.findViewById(R.id.themeRadioButton)).isChecked();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void appStartOpensMainActivityWhoseServiceMirrorsInfoThenBroadcasts() throws Exception {
        database(INFO);
        // The application object is AppOpen, and the launcher intent resolves to MainActivity.
        assertTrue(AppHost.app() instanceof AppOpen);
        Intent launch = AppHost.app().getPackageManager()
                .getLaunchIntentForPackage(AppHost.app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Building MainActivity asks for MainRadioService. AppHost.startService then runs it so it
        // can download and mirror the info node.
        assertEquals(MainRadioService.class.getName(),
                shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        AppHost.startService();
        AppHost.idle();
        // Key/value pairs: every info field is saved as a string preference, so enablealbum false
        // is stored as "false".
        String[] saved = {"about", "Old about", "developer_id", "Dev+Id", "developer_website", DEV_SITE,
            "themecolor", "blue", "image", "http://logo/a.png", "enablealbum", "false"};
        for (int i = 0; i < saved.length; i += 2) {
            assertEquals(saved[i + 1], pref(saved[i]));
        }
        // The service announces the download before the update.
        assertEquals(Arrays.asList("DATA_DOWNLOAD", "DATA_UPDATED"),
                actions("DATA_DOWNLOAD", "DATA_UPDATED"));
        // A main screen that finishes after the next one has started leaves the service running.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        // The first main screen finishes only after the second has been built, so stopping it must
        // not stop the service.
        launched.get().finish();
        launched.pause().stop();
        assertNull(shadowOf(AppHost.app()).getNextStoppedService());
    }

    @Test
    public void stationListShowsEnabledStationsInPositionOrderOnceLoaded() throws Exception {
        database(INFO);
        // The callback is registered before setup, so it records visibilities the moment the
        // TabStations view is created, before data arrives.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        List<Integer> atStart = new ArrayList<>();
        main.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                        if (f instanceof TabStations) {
                            atStart.add(v.findViewById(R.id.downloadHolder).getVisibility());
                            atStart.add(v.findViewById(R.id.recycler_view).getVisibility());
                        }
                    }
                }, false);
        main.setup();
        // At creation the loading holder is visible and the list is gone.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), atStart);
        View loading = main.get().findViewById(R.id.downloadHolder);
        // All three stations get a row, including the disabled one. Its mainHolder is hidden
        // instead of the row being dropped.
        AppHost.waitFor(() -> list(main.get()).getChildCount() == 3);
        RecyclerView list = list(main.get());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Without a stored layout the list has one column and horizontal rows.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        String[] names = {"First", "Hidden", "Third"};
        int[] shown = {View.VISIBLE, View.GONE, View.VISIBLE};
        // An empty slogan hides the slogan view; "Slogan 3" and "x" show it.
        int[] slogans = {View.GONE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(names[i], text(row, R.id.stationName));
            assertEquals(shown[i], row.findViewById(R.id.mainHolder).getVisibility());
            assertEquals(slogans[i], row.findViewById(R.id.stationSlogan).getVisibility());
            assertEquals(LinearLayout.HORIZONTAL, orientation(row));
        }
        assertEquals("Slogan 3", text(list.getChildAt(2), R.id.stationSlogan));
    }

    @Test
    public void scrolledListNeverHidesEnabledStations() throws Exception {
        // The hidden station uses position "00", and the 19 enabled ones use 11 to 29; for
        // example, i = 1 gives key s11, name "Station 1", position "11". Every position has two
        // digits, so string and numeric order agree.
        StringBuilder stations = new StringBuilder(station("s00", "00", "Hidden", "x", "false"));
        for (int i = 1; i < 20; i++) {
            stations.append(',').append(station("s" + (i + 10), "" + (i + 10), "Station " + i, "x", "true"));
        }
        database(INFO, stations.toString());
        RecyclerView list = list(openMain().get());
        // Twenty scrolls of 100 pixels make rows get reused. Any row not showing the hidden
        // station must be visible, so a reused row must not keep the hidden state.
        for (int step = 0; step < 20; step++) {
            list.scrollBy(0, 100);
            AppHost.idle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                String name = text(row, R.id.stationName);
                if (!name.equals("Hidden")) {
                    assertEquals(name, View.VISIBLE, row.getVisibility());
                }
            }
        }
    }

    @Test
    public void storedGridLayoutGivesGridRowsInTwoColumns() throws Exception {
        database(INFO);
        // Both layout preferences are strings: layout "grid" and a column count of "2". In grid
        // mode each row is vertical.
        prefs().saveThisString("layout", "grid");
        prefs().saveThisString("grid", "2");
        RecyclerView list = list(openMain().get());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals(LinearLayout.VERTICAL, orientation(list.getChildAt(0)));
    }

    @Test
    public void appSettingsGridChoiceRebuildsMainListInTwoColumns() throws Exception {
        database(INFO);
        ActivityController<MainActivity> main = openMain();
        // The app settings menu item opens AppSettings. The main screen is then stopped, as when
        // the settings screen covers it.
        main.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_app_settings));
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AppSettings.class.getName(), opened.getComponent().getClassName());
        main.pause().stop();
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, opened).setup().get();
        click(settings, R.id.radioGrid);
        click(settings, R.id.radioGridTwo);
        assertEquals("grid", pref("layout"));
        assertEquals("2", pref("grid"));
        // Choosing the grid stores the layout and sets "recreate" to "yes". On restart the main
        // screen recreates itself, and the waits below see a new instance with two columns and the
        // flag back at "no".
        assertEquals("yes", pref("recreate"));
        MainActivity before = main.get();
        main.restart().resume();
        AppHost.waitFor(() -> main.get() != before && list(main.get()).getChildCount() > 0);
        assertEquals(2, ((GridLayoutManager) list(main.get()).getLayoutManager()).getSpanCount());
        assertEquals("no", pref("recreate"));
    }

    @Test
    public void appSettingsSwitchesShowSavedChoicesAndSaveToggles() throws Exception {
        prefs().saveThisBoolean("autoplay", true, "test");
        prefs().saveThisBoolean("ignoreconnection", true, "test");
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        Switch autoplay = settings.findViewById(R.id.settingsAutoPlay);
        Switch reconnect = settings.findViewById(R.id.settingAutoReconnect);
        Switch ignore = settings.findViewById(R.id.settingsIgnoreInternet);
        // Reconnect starts checked although only autoplay and ignoreconnection were saved. The
        // ignore row is shown while reconnect is on.
        assertTrue(autoplay.isChecked() && reconnect.isChecked() && ignore.isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ignoreHolder).getVisibility());
        autoplay.performClick();
        assertFalse(prefs().getThisBoolean("autoplay", true));
        // Turning reconnect off also clears ignoreconnection, unchecks its switch and hides its
        // holder.
        reconnect.performClick();
        assertFalse(prefs().getThisBoolean("autoconnect", true));
        assertFalse(prefs().getThisBoolean("ignoreconnection", true));
        assertFalse(ignore.isChecked());
        assertEquals(View.GONE, settings.findViewById(R.id.ignoreHolder).getVisibility());
    }

    /**
     * Opens the theme dialog from the menu and idles so it is built before being read.
     */
    private static AlertDialog openThemeDialog(MainActivity main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_theme));
        AppHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void confirmedThemeChoiceThemesLaterScreensAndCancelKeepsIt() throws Exception {
        database(INFO);
        ActivityController<MainActivity> main = openMain();
        AlertDialog dialog = openThemeDialog(main.get());
        ListView rows = dialog.getListView();
        assertTrue(rows.getAdapter() instanceof ThemeAdapter);
        // The dialog lists 21 themes; index 3 is deep purple and index 5 is blue.
        assertEquals(21, rows.getAdapter().getCount());
        rows.getChildAt(3).findViewById(R.id.themeHolder).performClick();
        MainActivity before = main.get();
        // Confirming saves the theme name and index and recreates the main screen with the new
        // style. A new AppSettings also starts with that style.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("deeppurple", pref("themecolor"));
        assertEquals(3, prefs().getThisInt("positionoftheme"));
        assertTrue(main.get() != before);
        assertEquals(R.style.AppTheme_DeepPurple, (int) shadowOf(main.get()).callGetThemeResId());
        AppSettings settings = Robolectric.buildActivity(AppSettings.class).setup().get();
        assertEquals(R.style.AppTheme_DeepPurple, (int) shadowOf(settings).callGetThemeResId());

        // Reopening marks the saved row. Choosing another row and cancelling leaves both
        // preferences as they were.
        dialog = openThemeDialog(main.get());
        assertTrue(checked(dialog.getListView().getChildAt(3)));
        dialog.getListView().getChildAt(1).findViewById(R.id.themeHolder).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals("deeppurple", pref("themecolor"));
        assertEquals(3, prefs().getThisInt("positionoftheme"));
    }

    @Test
    public void themeDialogMarksTheDefaultThemeBeforeAnyChoice() throws Exception {
        database(INFO);
        AlertDialog dialog = openThemeDialog(openMain().get());
        // INFO sets themecolor "blue" and no index has been saved yet, so the blue row at index 5
        // is checked.
        View blue = dialog.getListView().getChildAt(5);
        assertEquals("BLUE", text(blue, R.id.themeName));
        assertTrue(checked(blue));
    }

    @Test
    public void aboutTabShowsInfoFollowsChangesAndOpensLinks() throws Exception {
        // With show_int "false" no interstitial is involved, so each link opens its page at once.
        database(INFO + ",'show_int':'false','int_id':'ca-app-pub-1/2'");
        MainActivity main = openMain().get();
        TextView about = main.findViewById(R.id.tabAboutContent);
        AppHost.waitFor(() -> "Old about".contentEquals(about.getText()));
        // The version label is read from the decor view, since it may not be under the activity's
        // content root.
        assertEquals("VERSION 1.0.22", text(main.getWindow().getDecorView(), R.id.tabAboutVersion));
        click(main, R.id.tabAboutDeveloper);
        assertEquals(DEV_SITE, nextViewed(main));
        click(main, R.id.tabAboutIcon);
        // The icon opens this package's store page through the market scheme; More Apps opens the
        // developer page built from developer_id.
        assertEquals("market://details?id=net.lanmetia.radyobandera", nextViewed(main));
        click(main, R.id.privacyPolicyAbout);
        assertEquals("https://www.radio-app.example/privacy-policy-app/", nextViewed(main));
        click(main, R.id.tabAboutApps);
        assertEquals(STORE, nextViewed(main));
        serverSetsInfo("about", "New about");
        // The about text follows a later remote change, not only the first load.
        AppHost.waitFor(() -> "New about".contentEquals(about.getText()));
    }

    @Test
    public void moreAppsShowsInterstitialOnceLoadedThenOpensStoreOnce() throws Exception {
        // show_int is true but the ad id is empty, so no ad is loaded and the first More Apps
        // click opens the store directly.
        database(INFO + ",'show_int':'true','int_id':''");
        MainActivity main = openMain().get();
        AppHost.idle();
        click(main, R.id.tabAboutApps);
        assertEquals(STORE, nextViewed(main));
        // Setting an id lets an ad load; the two idles give it time to finish.
        serverSetsInfo("int_id", "ca-app-pub-1/2");
        AppHost.idle();
        AppHost.idle();
        // Now the click shows the ad instead of opening anything. After the next idle the store
        // page opens exactly once.
        click(main, R.id.tabAboutApps);
        assertNull(nextViewed(main));
        AppHost.idle();
        assertEquals(STORE, nextViewed(main));
        assertNull(nextViewed(main));
    }

    @Test
    public void infoChangeIsSavedAgainAndBroadcastWithThemeAndLogoNotices() throws Exception {
        database(INFO);
        AppHost.startService();
        AppHost.idle();
        // Broadcasts from the first load are cleared, so the list below counts only updates.
        shadowOf(AppHost.app()).clearBroadcastIntents();
        String[] watched = {"DATA_UPDATED", "THEME_UPDATED", "LOGO_UPDATED"};
        // Each info change is saved again and broadcast as DATA_UPDATED. A themecolor change adds
        // THEME_UPDATED after it, and an image change adds LOGO_UPDATED. The list grows
        // cumulatively across the three changes.
        serverSetsInfo("about", "New about");
        AppHost.idle();
        assertEquals("New about", pref("about"));
        assertEquals(Arrays.asList("DATA_UPDATED"), actions(watched));
        serverSetsInfo("themecolor", "red");
        AppHost.idle();
        assertEquals("red", pref("themecolor"));
        assertEquals(Arrays.asList("DATA_UPDATED", "DATA_UPDATED", "THEME_UPDATED"), actions(watched));
        serverSetsInfo("image", "http://logo/b.png");
        AppHost.idle();
        assertEquals("http://logo/b.png", pref("image"));
        assertEquals(Arrays.asList("DATA_UPDATED", "DATA_UPDATED", "THEME_UPDATED", "DATA_UPDATED",
                "LOGO_UPDATED"), actions(watched));
    }
}
