/*
 * Shows a themed screen titled "Chat", with a toolbar whose custom title uses the bundled Arial
 * font and an app bar background taken from GetThis. onCreate sets the theme before inflating and
 * then calls initializeView. A configuration change inflates the layout again and repeats that
 * setup.
 */
package net.lanmetia.playeractivity;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;

import net.lanmetia.radyobandera.R;
import net.lanmetia.utilities.GetThis;

public class Chat extends AppCompatActivity {
	TextView chatStationToolbarTitle;
	private AppBarLayout appBarLayout;

	ArrayList<String> listItems = new ArrayList<>();
	GetThis gt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gt = new GetThis(getApplicationContext());
		setTheme(gt.getTheme());
		setContentView(R.layout.radio_chat);

		initializeView();
	}

	private void initializeView(){
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		overridePendingTransition(R.anim.slide_finish_in, R.anim.slide_finish_out);

		chatStationToolbarTitle = findViewById(R.id.chatStationToolbarTitle);

		getSupportActionBar().setTitle(null);
		chatStationToolbarTitle.setText("Chat");
		// Selecting the title lets it scroll if the layout gives it marquee ellipsizing.
		chatStationToolbarTitle.setSelected(true);

		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/arial.otf");
		chatStationToolbarTitle.setTypeface(tf, Typeface.NORMAL);

		appBarLayout = findViewById(R.id.appBarChat);
		appBarLayout.setBackgroundResource(gt.getGradientTheme());
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The new layout has fresh views, so the toolbar, title and app bar background must be set
		// up again.
		setContentView(R.layout.radio_chat);
		initializeView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		// The toolbar's home button closes this screen; the item still goes on to the superclass.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
