/*
 * Settings screen that shows the stored layout, grid and playback choices in its controls and
 * saves each change back through gt. The stored theme is applied before the layout is inflated.
 * Choosing a layout or grid size also saves "recreate" as "yes". The ignore-connection row is
 * visible only while auto-reconnect is on, and turning auto-reconnect off also clears that
 * setting. A configuration change inflates the layout again and reruns initializeView.
 */
package net.lanmetia.radyobandera;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import net.lanmetia.utilities.GetThis;

public class AppSettings extends AppCompatActivity {
    private AppBarLayout appBarLayout;
    private TextView toolbarTitle;
    private Switch autoplay,autoconnect,ignoreconnection;
    private GetThis gt;
    private RadioButton radioList,radioGrid,radioGridTwo,radioGridThree;
    private LinearLayout gridHolder,ignoreHolder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gt=new GetThis(getApplicationContext());
        // The theme is set before setContentView so the inflated views use it.
        setTheme(gt.getTheme());
        setContentView(R.layout.main_settings);
        overridePendingTransition(R.anim.slide_finish_in, R.anim.slide_finish_out);

        //---Header
        final Toolbar mActionBarToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mActionBarToolbar);
        getSupportActionBar().setTitle(null);

        radioList= findViewById(R.id.radioList);
        radioGrid= findViewById(R.id.radioGrid);
        radioGridTwo= findViewById(R.id.radioGridTwo);
        radioGridThree= findViewById(R.id.radioGridThree);
        gridHolder= findViewById(R.id.gridHolder);
        // With nothing stored the default is "list"; any other stored value selects the grid
        // layout and shows the grid size options.
        if("list".equals(gt.getThisString("layout", "list"))){
            radioList.setChecked(true);
            gridHolder.setVisibility(View.GONE);
        }else{
            radioGrid.setChecked(true);
            gridHolder.setVisibility(View.VISIBLE);
        }

        // Only an exact "3" selects three columns; any other value, "2" included, checks the
        // two-column option.
        if("3".equals(gt.getThisString("grid", "3"))){
            radioGridThree.setChecked(true);
        }else{
            radioGridTwo.setChecked(true);
        }

        radioList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioList.setChecked(true);
                gt.saveThisString("layout","list");
                gt.saveThisString("recreate","yes");
                // Hides the grid size options while the list layout is chosen, matching the
                // initial state set above.
                gridHolder.setVisibility(View.GONE);
            }
        });
        radioGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGrid.setChecked(true);
                gt.saveThisString("layout","grid");
                gt.saveThisString("recreate","yes");
                gridHolder.setVisibility(View.VISIBLE);
            }
        });
        radioGridTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGridTwo.setChecked(true);
                // The grid size is saved without changing "layout", so choosing it does not switch
                // a list layout to grid.
                gt.saveThisString("recreate","yes");
                gt.saveThisString("grid","2");
            }
        });
        radioGridThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioGridThree.setChecked(true);
                gt.saveThisString("recreate","yes");
                gt.saveThisString("grid","3");
            }
        });
        initializeView();
    }
    /**
     * Finds the views, restores their state and binds their listeners. It runs again after every
     * setContentView, because inflating the layout again replaces the views.
     */
    private void initializeView() {
        toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.title_activity_settings);
        // The typeface is loaded from assets on every call, including after each configuration
        // change.
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/arial.otf"), Typeface.NORMAL);
        autoplay= findViewById(R.id.settingsAutoPlay);
        autoconnect= findViewById(R.id.settingAutoReconnect);
        ignoreconnection= findViewById(R.id.settingsIgnoreInternet);
        ignoreHolder= findViewById(R.id.ignoreHolder);
        appBarLayout = findViewById(R.id.appBarLayout);
        appBarLayout.setBackgroundResource(gt.getGradientTheme());
        //---diplay
        if(gt.getThisBoolean("autoplay",true)){
            autoplay.setChecked(true);
        }else{
            autoplay.setChecked(false);
        }
        if(gt.getThisBoolean("autoconnect",true)){
            autoconnect.setChecked(true);
            ignoreHolder.setVisibility(View.VISIBLE);
        }else{
            autoconnect.setChecked(false);
            ignoreHolder.setVisibility(View.GONE);
        }
        if(gt.getThisBoolean("ignoreconnection",false)){
            ignoreconnection.setChecked(true);
        }else{
            ignoreconnection.setChecked(false);
        }
        //---functionality
        autoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    gt.saveThisBoolean("autoplay",true,"Settings");
                }else{
                    gt.saveThisBoolean("autoplay",false,"Settings");
                }
            }
        });
        autoconnect.setOnCheckedChangeListener(  new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    gt.saveThisBoolean("autoconnect",true,"Settings");
                    ignoreHolder.setVisibility(View.VISIBLE);
                }else{
                    gt.saveThisBoolean("autoconnect",false,"Settings");
                    // The stored value is cleared here, and the setChecked(false) below also fires
                    // the ignore-connection listener, which saves false again.
                    gt.saveThisBoolean("ignoreconnection",false,"Settings");
                    ignoreconnection.setChecked(false);
                    ignoreHolder.setVisibility(View.GONE);
                }
            }
        });
        ignoreconnection.setOnCheckedChangeListener(  new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    gt.saveThisBoolean("ignoreconnection",true,"Settings");
                }else{
                    gt.saveThisBoolean("ignoreconnection",false,"Settings");
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating the layout again discards the old views, so initializeView must find them and
        // bind them again.
        setContentView(R.layout.main_settings);
        initializeView();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //---when user taps Up button
        if (id == android.R.id.home) {
            // After finishing on Up, the item is still passed to the superclass handler.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
