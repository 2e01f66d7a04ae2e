/*
 * Shows one grid cell per station map (name and logo) and, when a cell is clicked, records it as
 * selected and starts RadioPlayerMain with that station's fields as string extras. The selected
 * position is saved through gt under "selectedposition" and read back in every getView call to dim
 * that cell's logo and show its status overlay. On a click the receiver is registered and the
 * progress dialog shown before the activity starts, so the receiver is already listening for the
 * "COMPLETE" broadcast. That broadcast dismisses the dialog, and the receiver then unregisters
 * itself.
 */
package net.lanmetia.adapters;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.HashMap;

import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera.RadioPlayerMain;
import net.lanmetia.utilities.GetThis;
import net.lanmetia.utilities.ImageLoader;

public class StationListerAdapter extends BaseAdapter {
    Context context;
    /**
     * Each map is one station, keyed by field names such as "id", "name", "image" and "stream1".
     */
    ArrayList<HashMap<String,String>> data;
    LayoutInflater inflater;
    /**
     * Holds the row read most recently; both getView and the click handler overwrite it.
     */
    HashMap<String,String> hashPosition = new HashMap<String, String>();
    ImageLoader imageLoader;
    /**
     * Reassigned in each getView, so these refer only to the last cell built.
     */
    ImageView logoOfStation,logoOfStationStatus;
    private GetThis gt;
    StorageReference httpsReference;
    FirebaseStorage storage;
    /**
     * Created once by showProgressDialog and reused; dismissed when the COMPLETE broadcast
     * arrives.
     */
    public ProgressDialog pDialog;

    // Receiver complete preparing
    public static final String LOAD_COMPLETE = "COMPLETE";
    /**
     * Created lazily on the first register call and reused afterwards.
     */
    public loadCompleteReceiver completeRadioLoading;
    private int selectedPosition;

    public StationListerAdapter(Context context,ArrayList<HashMap<String,String>> arraylist){
        this.context = context;
        data = arraylist;
        imageLoader = new ImageLoader(context);
        gt = new GetThis(context);
        storage = FirebaseStorage.getInstance();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows are read straight from data, so getItem and getItemId return fixed placeholders.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh cell is inflated on every call and convertView is ignored, so each cell starts
        // undimmed and only the saved position gets the overlay.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View station = inflater.inflate(R.layout.station_display_grid,parent,false);
        hashPosition = data.get(position);
        // Both lookups use R.id.stationName and return the same TextView, so the id text set below
        // is replaced at once by the name.
        TextView positioner = station.findViewById(R.id.stationName);
        final TextView stationName = station.findViewById(R.id.stationName);
        logoOfStation = station.findViewById(R.id.stationLogo);
        logoOfStationStatus = station.findViewById(R.id.stationLogoStatus);
        positioner.setText(hashPosition.get("id"));
        stationName.setText(hashPosition.get("name"));
        stationName.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/arial.ttf"), Typeface.NORMAL);
        imageLoader.DisplayImage(hashPosition.get("image"),logoOfStation);
        // For the saved position, the logo alpha is set to 0.3 and the status overlay is made
        // visible.
        if(gt.getThisInt("selectedposition")==position){
            logoOfStationStatus.setVisibility(View.VISIBLE);
            logoOfStation.setAlpha(0.3f);
            notifyDataSetChanged();
        }

        stationName.setSelected(true);
        // The tag lets the listener read the position of the cell that was clicked.
        station.setTag(position);
        station.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = (Integer)v.getTag();
                // use the clicked station, not the one bound last
                hashPosition = data.get(selectedPosition);
                gt.saveThisInt("selectedposition",selectedPosition);
                notifyDataSetChanged();
                register();
                showProgressDialog("Loading");

                Intent radioUrl=new Intent(context,RadioPlayerMain.class);
                radioUrl.putExtra("id",hashPosition.get("id"));
                // String concatenation turns a missing position into the text "null" instead of a
                // null extra.
                radioUrl.putExtra("position",""+hashPosition.get("position"));
                radioUrl.putExtra("name",hashPosition.get("name"));
                radioUrl.putExtra("slogan",hashPosition.get("slogan"));
                radioUrl.putExtra("image",hashPosition.get("image"));
                radioUrl.putExtra("about",hashPosition.get("about"));
                radioUrl.putExtra("address",hashPosition.get("address"));
                radioUrl.putExtra("stream1",hashPosition.get("stream1"));
                radioUrl.putExtra("stream2",hashPosition.get("stream2"));
                radioUrl.putExtra("stream3",hashPosition.get("stream3"));
                radioUrl.putExtra("stream4",hashPosition.get("stream4"));
                radioUrl.putExtra("stream5",hashPosition.get("stream5"));
                radioUrl.putExtra("facebook",hashPosition.get("facebook"));
                radioUrl.putExtra("facebookid",hashPosition.get("facebookid"));
                radioUrl.putExtra("twitter",hashPosition.get("twitter"));
                radioUrl.putExtra("twitterid",hashPosition.get("twitterid"));
                radioUrl.putExtra("instagram",hashPosition.get("instagram"));
                radioUrl.putExtra("youtube",hashPosition.get("youtube"));
                radioUrl.putExtra("website",hashPosition.get("website"));
                // Omitted when absent, so the player side sees getStringExtra("donation") return
                // null.
                if(hashPosition.get("donation")!=null) {
                    radioUrl.putExtra("donation",hashPosition.get("donation"));
                }
                radioUrl.putExtra("contact_email",hashPosition.get("contact_email"));
                radioUrl.putExtra("request_email",hashPosition.get("request_email"));
                radioUrl.putExtra("mobile",hashPosition.get("mobile"));
                radioUrl.putExtra("phone",hashPosition.get("phone"));
                radioUrl.putExtra("schedule_enable",hashPosition.get("schedule_enable"));
                radioUrl.putExtra("dj_enable",hashPosition.get("dj_enable"));
                radioUrl.putExtra("chat_enable",hashPosition.get("chat_enable"));
                radioUrl.putExtra("status_enable",hashPosition.get("status_enable"));
                // With SINGLE_TOP, an existing RadioPlayerMain at the top of the task receives
                // this Intent through onNewIntent instead of a new instance being created.
                radioUrl.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(radioUrl);
                Toast.makeText(context,stationName.getText().toString()+" "+positioner.getText().toString(),Toast.LENGTH_SHORT).show();
            }
        });
        return station;
    }

    /**
     * Registers the receiver for the COMPLETE action on the adapter's context; onReceive
     * unregisters it after the first matching broadcast.
     */
    public void register(){
        if(completeRadioLoading==null){
            completeRadioLoading=new loadCompleteReceiver();
        }
        context.registerReceiver(completeRadioLoading, new IntentFilter(LOAD_COMPLETE));
    }

    private class loadCompleteReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the COMPLETE action closes the dialog; the filter registers no other action.
            if(intent.getAction().equals(LOAD_COMPLETE)){
                if(pDialog!=null){
                    pDialog.dismiss();
                }
                if(completeRadioLoading!=null){
                    context.unregisterReceiver(completeRadioLoading);
                }
                Log.i("RECEIVER","Receive command from activity closing Dialog");
            }
        }
    }

    /**
     * Reuses one dialog and appends "...", so "Loading" shows as "Loading...". Touching outside
     * does not dismiss it, but back does. The finally block shows the dialog even if setup threw.
     */
    public void showProgressDialog(String PDMsg){
        try{
            if(pDialog==null) {
                pDialog = new ProgressDialog(context);
            }
            pDialog.setMessage(PDMsg+"...");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setCancelable(true);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            pDialog.show();
        }
    }
}
