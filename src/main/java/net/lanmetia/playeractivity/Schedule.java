/*
 * Shows a themed schedule screen whose toolbar title comes from the title_activity_schedule string
 * and whose app bar background comes from GetThis. onCreate applies the theme before inflating,
 * runs initializeView, then reads the "position_id" extra only to write it to the log. A
 * configuration change reruns initializeView on the layout already shown, without inflating it
 * again.
 */
package net.lanmetia.playeractivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import net.lanmetia.radyobandera.R;
import net.lanmetia.utilities.GetThis;

public class Schedule extends AppCompatActivity{
	private GetThis gt;
	private TextView toolbarTitle;
	private AppBarLayout appBarLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gt = new GetThis(getApplicationContext());
		// setTheme must come before setContentView, or the inflated views would keep the theme
		// declared for the activity.
		setTheme(gt.getTheme());
		setContentView(R.layout.radio_schedule);

		initializeView();
		Intent intent = getIntent();
		String message = intent.getStringExtra("position_id");
		Log.d("Intentss", ""+message);
	}

	private void initializeView() {
		overridePendingTransition(R.anim.slide_finish_in, R.anim.slide_finish_out);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(null);
		toolbarTitle = findViewById(R.id.toolbarTitle);
		toolbarTitle.setText(getString(R.string.title_activity_schedule));
		toolbarTitle.setSelected(true);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.otf");
		toolbarTitle.setTypeface(tf, Typeface.NORMAL);

		appBarLayout = findViewById(R.id.appBarSchedule);
		appBarLayout.setBackgroundResource(gt.getGradientTheme());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Home closes the screen; returning the superclass result keeps the default menu handling
		// for other items.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initializeView();
	}
}
