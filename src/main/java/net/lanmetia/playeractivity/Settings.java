/*
 * Shows three switches bound to stored boolean preferences and writes each change back at once
 * under the Settings tag. Autoplay and autoconnect default to on, while ignoring the connection
 * defaults to off. The ignore switch sits in a holder that is visible only while autoconnect is
 * on, and turning autoconnect off also clears the stored ignore flag and unchecks that switch. On
 * a configuration change the layout is inflated again and initializeView reloads every switch from
 * storage, so no on-screen state needs saving.
 */
package net.lanmetia.playeractivity;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import net.lanmetia.radyobandera.R;
import net.lanmetia.utilities.GetThis;

public class Settings extends AppCompatActivity {

    private GetThis gt;
    private Switch autoplay, autoconnect, ignoreconnection;
    private LinearLayout ignoreHolder;
    private TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt = new GetThis(getApplicationContext());
        setTheme(gt.getTheme());

        setContentView(R.layout.radio_settings);

        initializeView();
    }

    private void initializeView() {

        overridePendingTransition(R.anim.slide_finish_in, R.anim.slide_finish_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.title_activity_settings);
        Typeface custom_font = Typeface.createFromAsset(getAssets(),  "fonts/arial.otf");
        toolbarTitle.setTypeface(custom_font, Typeface.NORMAL);

        autoplay = findViewById(R.id.settingsAutoPlay);
        autoconnect = findViewById(R.id.settingAutoReconnect);
        ignoreconnection = findViewById(R.id.settingsIgnoreInternet);
        ignoreHolder = findViewById(R.id.ignoreHolder);
        AppBarLayout appbarlayout = findViewById(R.id.appBarSettings);
        // The app bar takes its gradient from the current theme, matching the theme applied before
        // inflation.
        appbarlayout.setBackgroundResource(gt.getGradientTheme());

        // Switch states are loaded before the listeners below are attached, so setting them here
        // does not write the values back to storage.
        if (gt.getThisBoolean("autoplay", true)) {

            autoplay.setChecked(true);

        } else {

            autoplay.setChecked(false);

        }

        if (gt.getThisBoolean("autoconnect", true)) {

            autoconnect.setChecked(true);
            // On load, the holder's visibility follows the stored autoconnect value, the same rule
            // the listener applies when the switch changes.
            ignoreHolder.setVisibility(View.VISIBLE);

        } else {
            autoconnect.setChecked(false);
            ignoreHolder.setVisibility(View.GONE);
        }

        if (gt.getThisBoolean("ignoreconnection", false)) {

            ignoreconnection.setChecked(true);

        } else {

            ignoreconnection.setChecked(false);
        }


        autoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    gt.saveThisBoolean("autoplay", true, "Settings");
                } else {

                    gt.saveThisBoolean("autoplay", false, "Settings");
                }
            }

        });

        autoconnect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    gt.saveThisBoolean("autoconnect", true, "Settings");
                    ignoreHolder.setVisibility(View.VISIBLE);
                } else {
                    gt.saveThisBoolean("autoconnect", false, "Settings");
                    // Both the stored flag and the switch are cleared; setChecked(false) then
                    // fires the ignore listener, which saves false a second time.
                    gt.saveThisBoolean("ignoreconnection", false, "Settings");
                    ignoreconnection.setChecked(false);
                    ignoreHolder.setVisibility(View.GONE);
                }
            }
        });

        ignoreconnection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    gt.saveThisBoolean("ignoreconnection", true, "Settings");
                } else {
                    gt.saveThisBoolean("ignoreconnection", false, "Settings");
                }

            }

        });


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.radio_settings);
        // Listeners are attached again to the new switches, because the old views are discarded
        // along with the old layout.
        initializeView();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                // There is no break, so after finish the press still reaches the superclass
                // handler.
                this.finish();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
