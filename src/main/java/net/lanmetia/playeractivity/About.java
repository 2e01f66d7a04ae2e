/*
 * Shows a station's name, description and optional address under a themed toolbar, all read from
 * the launching intent's "name", "about" and "address" extras. onCreate applies the GetThis theme,
 * inflates the layout and calls initializeView, which binds every view and fills it from the
 * intent. onConfigurationChanged inflates the layout again and repeats the same binding, so the
 * screen is rebuilt from the same extras. The home button finishes the activity.
 */
package net.lanmetia.playeractivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import net.lanmetia.radyobandera.R;
import net.lanmetia.utilities.GetThis;

public class About extends AppCompatActivity {
	TextView aboutStationName, stationAddress, aboutStationDescription, aboutStationToolbarTitle;
	public AppBarLayout appBarLayout;
	LinearLayout addressHolder;

	ArrayList<String> listItems = new ArrayList<>();
	GetThis gt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gt = new GetThis(getApplicationContext());
		// The theme is applied before setContentView so the inflated views pick up its attributes.
		setTheme(gt.getTheme());
		setContentView(R.layout.radio_about);

		initializeView();
	}

	private void initializeView(){
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		overridePendingTransition(R.anim.slide_finish_in, R.anim.slide_finish_out);

		aboutStationName = findViewById(R.id.aboutStationName);
		stationAddress = findViewById(R.id.stationAddress);
		aboutStationDescription = findViewById(R.id.aboutStationDescription);
		aboutStationToolbarTitle = findViewById(R.id.aboutStationToolbarTitle);
		addressHolder = findViewById(R.id.addressHolder);

		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		String address = intent.getStringExtra("address");
		String about = intent.getStringExtra("about");

		// Clearing the action bar title leaves the custom TextView as the only visible title.
		getSupportActionBar().setTitle(null);
		aboutStationToolbarTitle.setText("About");
		aboutStationToolbarTitle.setSelected(true);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.otf");
		aboutStationToolbarTitle.setTypeface(tf, Typeface.NORMAL);

		aboutStationName.setText(name);
		aboutStationDescription.setText(about);

		appBarLayout = findViewById(R.id.appBarAbout);
		appBarLayout.setBackgroundResource(gt.getGradientTheme());

		Log.d("address", ""+address);
		// Only an exact empty string hides the address row; a missing extra (null) still makes the
		// row visible.
		if(!"".equals(address)) {
			addressHolder.setVisibility(View.VISIBLE);
			stationAddress.setText(address);
		}else{
			addressHolder.setVisibility(View.GONE);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Inflating again replaces every view, so initializeView must run afterwards to rebind the
		// fields and refill their text.
		setContentView(R.layout.radio_about);
		initializeView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
