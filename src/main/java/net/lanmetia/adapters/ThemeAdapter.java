/*
 * Fills a list with one row per theme entry, showing its title, a color swatch and a radio button
 * that is checked only for the row at selectedPosition. The starting selection is read through
 * getThis under "positionoftheme". Tapping either the radio button or the row stores that row's
 * index and the entry's name under separate temp keys, then redraws the list so only one button
 * stays checked.
 */
package net.lanmetia.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanmetia.radyobandera.R;
import net.lanmetia.utilities.GetThis;

public class ThemeAdapter extends ArrayAdapter<ThemeAdapterHolder> {

	private PopupWindow	mPopupWindow;
	public Context		conts;
	/**
	 * Index of the checked row; it stays at the int default of 0 if the read in the constructor
	 * fails.
	 */
	public int			selectedPosition;		
	GetThis				getThis;

	public ThemeAdapter (Context context, ArrayList<ThemeAdapterHolder> themecolors) {
		super(context, 0, themecolors);
		this.conts = context;
		getThis = new GetThis(context);
		Log.d("GET", "" + getThis);
		// If the read throws, the exception is only printed, so the first row shows as checked.
		try {
			selectedPosition = getThis.getThisInt("positionoftheme");			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ThemeAdapterHolder colors = getItem(position);

		// Rows are recycled, so every piece of per-row state below, including the checked flag and
		// the tags, is set again for this position.
		if (convertView == null) {
			convertView = LayoutInflater.from(conts).inflate(R.layout.dialog_theme_list, parent, false);
		}

		TextView themeName = convertView.findViewById(R.id.themeName);
		LinearLayout themeColor = convertView.findViewById(R.id.themeColor);
		LinearLayout themeHolder = convertView.findViewById(R.id.themeHolder);
		RadioButton radioButton = convertView.findViewById(R.id.themeRadioButton);

		themeName.setText(colors.title);
		themeColor.setBackgroundResource(colors.color);
		// The position is kept as a tag so each click handler reads the index from the view that
		// was clicked.
		themeHolder.setTag(position);
		radioButton.setTag(position);
		radioButton.setChecked(position == selectedPosition);

		radioButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectedPosition = (Integer) v.getTag();
				getThis.saveThisInt("positionofthemetemp", selectedPosition);
				getThis.saveThisString("themecolortemp", colors.name);
				// Redrawing runs getView again for the visible rows, which clears the old check.
				// For example, tapping row 2 after row 0 leaves only row 2 checked.
				notifyDataSetChanged();
			}
		});

		themeHolder.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				selectedPosition = (Integer) v.getTag();
				getThis.saveThisInt("positionofthemetemp", selectedPosition);
				getThis.saveThisString("themecolortemp", colors.name);
				notifyDataSetChanged();
			}
		});

		mPopupWindow = new PopupWindow(conts);
		mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mPopupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		return convertView;
	}
}
