/*
 * Looks up the station row's child views once per inflated row, so the adapter's bind step can set
 * text, images and visibility on them directly.
 */
package net.lanmetia.newadapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.lanmetia.radyobandera.R;

public class RadioStationHolder extends RecyclerView.ViewHolder {

    public TextView name,slogan;
    public ImageView image;
    public ImageView logoOfStationStatus;
    public FrameLayout frameLayout;
    public LinearLayout mainHolder,radioHolder,listView;
    public RadioStationHolder(View v) {
        super(v);
        name= v.findViewById(R.id.stationName);
        slogan= v.findViewById(R.id.stationSlogan);
        image= v.findViewById(R.id.stationLogo);
        logoOfStationStatus= v.findViewById(R.id.stationLogoStatus);
        frameLayout= v.findViewById(R.id.frameHolder);
        mainHolder= v.findViewById(R.id.mainHolder);
        radioHolder= v.findViewById(R.id.radioHolder);
        listView= v.findViewById(R.id.listView);
        // The adapter sets this again on every bind and attaches the station's tap listener to
        // this view.
        listView.setClickable(true);
    }
}
