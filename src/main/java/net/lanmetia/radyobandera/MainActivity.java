package net.lanmetia.radyobandera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;

import net.lanmetia.adapters.ThemeAdapter;
import net.lanmetia.adapters.ThemeAdapterHolder;
import net.lanmetia.services.MainRadioService;
import net.lanmetia.tabs.TabAbout;
import net.lanmetia.tabs.TabStations;
import net.lanmetia.utilities.GetThis;

/**
 * Launcher screen: the station list and about tabs, themed like the other screens. Its menu opens
 * AppSettings and the theme choice.
 */
public class MainActivity extends RadioPlayerBaseActivity {
    // GetThis's colour names, in the order the theme dialog lists them.
    private static final String[] THEMES = {"red", "pink", "purple", "deeppurple", "indigo", "blue",
            "lightblue", "cyan", "teal", "green", "lightgreen", "lime", "yellow", "amber", "orange",
            "deeporange", "brown", "darkgrey", "grey", "bluegrey", "blackwhite"};
    private GetThis gt;
    /**
     * The TabAbout the pager currently holds; null until the pager instantiates it.
     */
    private TabAbout tabAbout;

    /**
     * Refreshes the about tab's developer links whenever the service announces new data.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            assignDeveloper();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt = new GetThis(getApplicationContext());
        // Must come before setContentView so the inflated views take the stored theme.
        setTheme(gt.getTheme());
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The title is shown in the toolbarTitle view instead, so the action bar's own title is
        // cleared.
        getSupportActionBar().setTitle(null);
        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.app_name);
        findViewById(R.id.appbar).setBackgroundResource(gt.getGradientTheme());

        ViewPager pager = findViewById(R.id.viewpager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the stations tab and any other position the about tab; getCount
                // limits positions to 0 and 1.
                return position == 0 ? new TabStations() : new TabAbout();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A recreated screen gets back its old fragments, so the shown TabAbout is taken
                // from here rather than from getItem.
                Object tab = super.instantiateItem(container, position);
                if (tab instanceof TabAbout) {
                    tabAbout = (TabAbout) tab;
                    // Filled at once, since the data broadcast may have arrived before this tab
                    // existed.
                    assignDeveloper();
                }
                return tab;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_stations : R.string.tab_about);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        // Registered here and unregistered in onDestroy; the two calls must stay paired in these
        // callbacks.
        registerReceiver(dataReceiver, new IntentFilter(MainRadioService.MODE_DATA_UPDATED));
    }

    /**
     * TabAbout's developer links must be assigned from outside; they come from the info keys that
     * MainRadioService mirrors into preferences.
     */
    private void assignDeveloper() {
        if (tabAbout != null) {
            tabAbout.developer_id = gt.getThisString("developer_id", "");
            tabAbout.developer_website = gt.getThisString("developer_website", "");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AppSettings stores "recreate" = "yes" with each layout change, so the list is rebuilt
        // with the new layout.
        if ("yes".equals(gt.getThisString("recreate", ""))) {
            // Reset before recreate so the new instance does not recreate again in a loop.
            gt.saveThisString("recreate", "no");
            recreate();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_app_settings) {
            startActivity(new Intent(this, AppSettings.class));
        } else if (item.getItemId() == R.id.action_theme) {
            showThemeDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ThemeAdapter writes only the temp keys; confirming makes them the theme of every screen.
     */
    private void showThemeDialog() {
        // The marked row follows the theme in use, which may also have come from the database.
        String current = gt.getThisString("themecolor", new _Config().getDefaultColor());
        // indexOf gives -1 for a stored colour that is not in THEMES.
        gt.saveThisInt("positionoftheme", Arrays.asList(THEMES).indexOf(current));
        // The temp keys start equal to the saved ones, so OK without a tap keeps the current
        // theme.
        gt.saveThisInt("positionofthemetemp", gt.getThisInt("positionoftheme"));
        gt.saveThisString("themecolortemp", current);
        ArrayList<ThemeAdapterHolder> colors = new ArrayList<>();
        for (String name : THEMES) {
            // Each name needs a drawable named button_radius_<name>; getIdentifier returns 0 when
            // it is missing.
            int color = getResources().getIdentifier("button_radius_" + name, "drawable", getPackageName());
            colors.add(new ThemeAdapterHolder(color, name, name.toUpperCase()));
        }
        // Row taps go to ThemeAdapter, hence the null listener; CANCEL leaves the live keys as
        // they were.
        new AlertDialog.Builder(this)
                .setTitle("THEME")
                .setAdapter(new ThemeAdapter(this, colors), null)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies the temp choice into the live keys, then recreate shows it on
                        // this screen.
                        gt.saveThisInt("positionoftheme", gt.getThisInt("positionofthemetemp"));
                        gt.saveThisString("themecolor", gt.getThisString("themecolortemp", ""));
                        recreate();
                    }
                })
                .show();
    }
}
