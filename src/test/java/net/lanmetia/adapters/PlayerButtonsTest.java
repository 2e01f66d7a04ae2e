/*
 * Robolectric tests for the player screen's button row. Each test builds a RadioPlayerMain from
 * intent extras, using a full station that can be overridden key by key, and reaches the row's
 * adapter. It presses a button by binding a fresh view holder at that button's position, then
 * checks the intent started, the dialog shown or the screen opened. Opened screens are themselves
 * built from the captured intent, so the extras handed over are checked end to end.
 */
package net.lanmetia.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.lanmetia.AppHost;
import net.lanmetia.playeractivity.About;
import net.lanmetia.playeractivity.Chat;
import net.lanmetia.playeractivity.Djs;
import net.lanmetia.playeractivity.Request;
import net.lanmetia.playeractivity.Schedule;
import net.lanmetia.playeractivity.SendMail;
import net.lanmetia.playeractivity.Settings;
import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera.RadioPlayerMain;
import net.lanmetia.utilities.GetThis;

@RunWith(RobolectricTestRunner.class)
public class PlayerButtonsTest {
    /**
     * Key and value pairs, read two at a time by station. They give every button its field: valid
     * links, valid addresses, both social ids, two mobile numbers and all flags set to "true".
     */
    private static final String[] FULL = {"id", "s1", "name", "Test FM", "slogan", "Hits", "image", "",
        "about", "Music", "address", "1 Main St", "stream1", "", "stream2", "", "stream3", "", "stream4", "",
        "stream5", "", "facebook", "https://fb.example.com/t", "facebookid", "1001", "twitter", "https://tw.example.com/t",
        "twitterid", "2002", "instagram", "https://ig.example.com/t", "youtube", "https://yt.example.com/t",
        "website", "https://t.example.com/", "donation", "https://t.example.com/give", "contact_email", "c@example.org",
        "request_email", "r@example.org", "mobile", "+111;+222", "phone", "+333", "schedule_enable", "true",
        "dj_enable", "true", "chat_enable", "true", "status_enable", "true"};
    private GetThis gt;

    @Before
    public void setUp() throws Exception {
        // Every test starts with an empty database tree and a running MainRadioService that the
        // player can bind to.
        AppHost.database("{}");
        AppHost.startService();
        gt = new GetThis(AppHost.app());
        // Autoplay is stored as off before any player is built. The settings test relies on this
        // when it expects the autoplay switch to start unchecked.
        gt.saveThisBoolean("autoplay", false, "test");
    }

    /**
     * The changes are written after FULL, and putExtra replaces an existing key. For example,
     * station("address", "") keeps every FULL value except an empty address.
     */
    private static Intent station(String... changes) {
        Intent intent = new Intent(AppHost.app(), RadioPlayerMain.class);
        for (String[] fields : new String[][] {FULL, changes}) {
            for (int i = 0; i < fields.length; i += 2) {
                intent.putExtra(fields[i], fields[i + 1]);
            }
        }
        return intent;
    }

    /**
     * setup() drives the activity through create, start and resume. The idle then runs whatever
     * the player posted to the main looper, so the button row is filled before the test reads it.
     */
    private static RadioPlayerMain player(Intent station) {
        RadioPlayerMain player = Robolectric.buildActivity(RadioPlayerMain.class, station).setup().get();
        AppHost.idle();
        return player;
    }

    private static PlayerButtonsAdapter buttons(RadioPlayerMain player) {
        return (PlayerButtonsAdapter) ((HorizontalGridView) player.findViewById(R.id.playerSocial)).getAdapter();
    }

    /**
     * The view holder is bound at the position the drawable has in imageId, so the test does not
     * depend on where the button sits in the row. The result is null when the press started no
     * activity, as with the dialogs for mobile and phone.
     */
    private static Intent press(RadioPlayerMain player, int button) {
        HorizontalGridView grid = player.findViewById(R.id.playerSocial);
        PlayerButtonsAdapter adapter = buttons(player);
        PlayerButtonsAdapter.SimpleViewHolder holder = adapter.onCreateViewHolder(grid, 0);
        adapter.onBindViewHolder(holder, adapter.imageId.indexOf(button));
        holder.button.performClick();
        return shadowOf(player).getNextStartedActivity();
    }

    /**
     * This checks which screen the press targets, then builds that screen from the very intent the
     * player sent.
     */
    private static <T extends Activity> T open(RadioPlayerMain player, int button, Class<T> screen) {
        Intent intent = press(player, button);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Action and data are compared as one string, so a failure shows both.
     */
    private static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW + " " + url, intent.getAction() + " " + intent.getDataString());
    }

    /**
     * Registers a package and version with the shadow package manager. Installing the same name
     * again replaces the version the player sees.
     */
    private static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void buttonRowHoldsOnlyTheButtonsTheStationFieldsAllow() {
        // With the full station, every button appears in this fixed order, settings first and
        // about last.
        assertEquals(Arrays.asList(R.drawable.btn_settings, R.drawable.btn_donation, R.drawable.btn_chat,
                R.drawable.btn_sendmail, R.drawable.btn_request, R.drawable.btn_facebook, R.drawable.btn_twitter,
                R.drawable.btn_instagram, R.drawable.btn_youtube, R.drawable.btn_website, R.drawable.btn_mobile,
                R.drawable.btn_phone, R.drawable.btn_schedule, R.drawable.btn_djs, R.drawable.btn_about),
                buttons(player(station())).imageId);
        // Each override removes one button. Examples are a donation value that is not a link, chat
        // set to "no", a contact address with no domain, a Twitter link without a scheme, schedule
        // set to "false", and empty values elsewhere. Only settings, website and phone survive.
        Intent sparse = station("donation", "not a link", "chat_enable", "no", "contact_email", "nobody@",
                "request_email", "", "facebook", "", "twitter", "twitter.example.com/x", "instagram", "",
                "youtube", "", "mobile", "", "schedule_enable", "false", "dj_enable", "", "about", "");
        assertEquals(Arrays.asList(R.drawable.btn_settings, R.drawable.btn_website, R.drawable.btn_phone),
                buttons(player(sparse)).imageId);
    }

    @Test
    public void eachPlayerButtonOpensItsTarget() {
        RadioPlayerMain player = player(station());
        open(player, R.drawable.btn_settings, Settings.class);
        assertView("https://t.example.com/give", press(player, R.drawable.btn_donation));
        assertView("https://t.example.com/", press(player, R.drawable.btn_website));
        assertView("https://ig.example.com/t", press(player, R.drawable.btn_instagram));
        assertView("https://yt.example.com/t", press(player, R.drawable.btn_youtube));
        // no Facebook or Twitter app installed: the web links
        assertView("https://fb.example.com/t", press(player, R.drawable.btn_facebook));
        assertView("https://tw.example.com/t", press(player, R.drawable.btn_twitter));
        // Schedule, DJs and chat each receive the station id "s1" from FULL.
        assertEquals("s1", extras(open(player, R.drawable.btn_schedule, Schedule.class), "id"));
        assertEquals("s1", extras(open(player, R.drawable.btn_djs, Djs.class), "id"));
        assertEquals("s1", extras(open(player, R.drawable.btn_chat, Chat.class), "id"));
        assertEquals("Test FM|c@example.org",
                extras(open(player, R.drawable.btn_sendmail, SendMail.class), "station_name", "contact_email"));
        assertEquals("Test FM|r@example.org",
                extras(open(player, R.drawable.btn_request, Request.class), "station_name", "request_email"));
        assertEquals("Test FM|Music|1 Main St",
                extras(open(player, R.drawable.btn_about, About.class), "name", "about", "address"));
    }

    /**
     * Joins the string extras of the opened screen with "|", so several values are checked in one
     * assertEquals. A missing extra shows as "null".
     */
    private static String extras(Activity screen, String... keys) {
        return Arrays.stream(keys).map(screen.getIntent()::getStringExtra).collect(Collectors.joining("|"));
    }

    @Test
    public void facebookAndTwitterOpenTheirAppsWhenInstalledAndTheIdIsSet() {
        // Facebook version 3002850 yields the facewebmodal link built from the web URL. The
        // Twitter app yields a user_id link built from twitterid.
        install("com.facebook.katana", 3002850);
        install("com.twitter.android", 1);
        RadioPlayerMain player = player(station());
        assertView("fb://facewebmodal/f?href=https://fb.example.com/t",
                press(player, R.drawable.btn_facebook));
        assertView("twitter://user?user_id=2002", press(player, R.drawable.btn_twitter));
        // Even with both apps installed, empty ids fall back to the web links.
        RadioPlayerMain noIds = player(station("facebookid", "", "twitterid", ""));
        assertView("https://fb.example.com/t", press(noIds, R.drawable.btn_facebook));
        assertView("https://tw.example.com/t", press(noIds, R.drawable.btn_twitter));
        // Replacing the app with version 3002849, one below the earlier version, switches the same
        // player to the profile link built from facebookid. This shows the version is read at
        // press time.
        install("com.facebook.katana", 3002849);
        assertView("fb://profile/1001", press(player, R.drawable.btn_facebook));
    }

    @Test
    public void mobileAndPhoneDialogsDialEachNumberAndTextOnlyMobiles() {
        RadioPlayerMain player = player(station());
        // The mobile dialog lists "+111" and "+222", split from one field, and offers both dial
        // and SMS for each.
        View mobileRow = assertNumbers(player, R.drawable.btn_mobile, true, null, "+111", "+222");
        // The phone dialog's row reuses a mobile row's view.
        assertNumbers(player, R.drawable.btn_phone, false, mobileRow, "+333");
    }

    /**
     * For each number this checks the row text, the dial intent and the visibility of the SMS
     * action. If SMS is visible it also checks the smsto intent, where Uri.encode turns "+111"
     * into "%2B111". It then closes the dialog and returns the last row for reuse.
     */
    private static View assertNumbers(RadioPlayerMain player, int button, boolean mobile, View reused, String... numbers) {
        press(player, button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView list = dialog.findViewById(R.id.phoneLists);
        assertEquals(numbers.length, list.getAdapter().getCount());
        View row = reused;
        for (int i = 0; i < numbers.length; i++) {
            // The given view is passed as convertView only for the first row. This makes the
            // adapter rebind a recycled view instead of inflating a new one.
            row = list.getAdapter().getView(i, i == 0 ? reused : null, list);
            assertEquals(numbers[i],
                    ((TextView) row.findViewById(R.id.dialog_calltext_action_phoneNumber)).getText().toString());
            row.findViewById(R.id.dialog_calltext_actionCall).performClick();
            Intent dial = shadowOf(player).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL + " tel:" + numbers[i], dial.getAction() + " " + dial.getDataString());
            View sms = row.findViewById(R.id.dialog_calltext_actionSMS);
            // SMS must be visible for mobile numbers and hidden for phone numbers. The reused
            // mobile row therefore has to hide it again.
            assertEquals(mobile, sms.getVisibility() == View.VISIBLE);
            if (mobile) {
                sms.performClick();
                assertEquals("smsto:" + Uri.encode(numbers[i]), shadowOf(player).getNextStartedActivity().getDataString());
            }
        }
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
        return row;
    }

    @Test
    public void aboutShowsNameDescriptionAndAddressOnlyWhenSet() {
        // The about screen takes the name, the "about" text and the address from the extras. The
        // address block is shown only when an address is set.
        About about = open(player(station()), R.drawable.btn_about, About.class);
        assertEquals("Test FM", text(about, R.id.aboutStationName));
        assertEquals("Music", text(about, R.id.aboutStationDescription));
        assertEquals(View.VISIBLE, about.findViewById(R.id.addressHolder).getVisibility());
        assertEquals("1 Main St", text(about, R.id.stationAddress));
        About noAddress = open(player(station("address", "")), R.drawable.btn_about, About.class);
        assertEquals(View.GONE, noAddress.findViewById(R.id.addressHolder).getVisibility());
    }

    @Test
    public void chatScheduleAndDjsOpenInTheStoredThemeWithTheirTitles() {
        // The stored colour "red" must give each opened screen the AppTheme_Red style and the red
        // player gradient on its app bar.
        gt.saveThisString("themecolor", "red");
        RadioPlayerMain player = player(station());
        assertThemed(open(player, R.drawable.btn_chat, Chat.class), R.id.appBarChat, R.id.chatStationToolbarTitle, "Chat");
        assertThemed(open(player, R.drawable.btn_schedule, Schedule.class), R.id.appBarSchedule, R.id.toolbarTitle,
                player.getString(R.string.title_activity_schedule));
        assertThemed(open(player, R.drawable.btn_djs, Djs.class), R.id.appBarDj, R.id.toolbarTitle,
                player.getString(R.string.title_activity_djs));
    }

    private static void assertThemed(Activity screen, int appBar, int title, String text) {
        // The theme id is compared as an int because callGetThemeResId returns it boxed.
        assertEquals(R.style.AppTheme_Red, (int) shadowOf(screen).callGetThemeResId());
        assertEquals(R.drawable.gradient_player_red,
                shadowOf(screen.findViewById(appBar).getBackground()).getCreatedFromResId());
        assertEquals(text, text(screen, title));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void playerSettingsSaveSwitchesAndIgnoreConnectionFollowsAutoReconnect() {
        // At the start, autoplay is off because setUp stored it so, and reconnect reads as on with
        // no stored value. The ignore-connection row is visible while reconnect is on.
        Settings settings = open(player(station()), R.drawable.btn_settings, Settings.class);
        Switch autoplay = settings.findViewById(R.id.settingsAutoPlay);
        Switch reconnect = settings.findViewById(R.id.settingAutoReconnect);
        Switch ignore = settings.findViewById(R.id.settingsIgnoreInternet);
        View ignoreRow = settings.findViewById(R.id.ignoreHolder);
        assertFalse(autoplay.isChecked());
        assertTrue(reconnect.isChecked());
        assertEquals(View.VISIBLE, ignoreRow.getVisibility());
        autoplay.performClick();
        ignore.performClick();
        assertTrue(gt.getThisBoolean("autoplay", false));
        assertTrue(gt.getThisBoolean("ignoreconnection", false));
        // Turning reconnect off also clears ignoreconnection, unchecks its switch and hides its
        // row.
        reconnect.performClick();
        assertFalse(gt.getThisBoolean("autoconnect", true));
        assertFalse(gt.getThisBoolean("ignoreconnection", true));
        assertFalse(ignore.isChecked());
        assertEquals(View.GONE, ignoreRow.getVisibility());
        // Turning reconnect back on shows the row again. This test does not assert the state of
        // ignoreconnection at that point.
        reconnect.performClick();
        assertTrue(gt.getThisBoolean("autoconnect", false));
        assertEquals(View.VISIBLE, ignoreRow.getVisibility());
    }
}
