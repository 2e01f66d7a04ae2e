/*
 * Binds each station record from a Firebase reference or query into a row view, and launches the
 * player screen when a row is tapped. On a tap, populateViewHolder's listener shows a shared
 * progress dialog and registers a receiver before starting RadioPlayerMain with the station's
 * fields as extras. The receiver waits for a LOAD_COMPLETE broadcast, then dismisses the dialog
 * and unregisters itself. The dialog and receiver are created once per adapter and reused on later
 * taps.
 */
package net.lanmetia.newadapter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import net.lanmetia.radyobandera.RadioPlayerMain;
import net.lanmetia.utilities.GetThis;
import net.lanmetia.utilities.ImageLoader;

public class RadioStationAdapter extends FirebaseRecyclerAdapter<RadioStationModel, RadioStationHolder>{

    /**
     * Action string used both by the IntentFilter in register and by the check in onReceive, so a
     * broadcast with it closes the loading dialog.
     */
    public static final String LOAD_COMPLETE = "COMPLETE";
    /**
     * Created lazily on the first register call and kept, so each later tap registers the same
     * instance.
     */
    public loadCompleteReceiver completeRadioLoading;
    private static final String TAG = RadioStationAdapter.class.getSimpleName();
    private Context context;
    private ImageLoader imageLoader;
    /**
     * Shared across all rows; showProgressDialog creates it once and later calls only update and
     * reshow it.
     */
    public ProgressDialog pDialog;
    private GetThis gt;
    private int selectedPosition;
    private FrameLayout frameLayout;

    /**
     * Both constructors keep the context, which is later used to start the player activity and to
     * register the receiver.
     */
    public RadioStationAdapter(Class<RadioStationModel> modelClass, int modelLayout, Class<RadioStationHolder> viewHolderClass, DatabaseReference ref, Context context) {
        super(modelClass, modelLayout, viewHolderClass, ref);
        this.context = context;
        imageLoader = new ImageLoader(this.context);
        gt=new GetThis(context);
    }

    public RadioStationAdapter(Class<RadioStationModel> modelClass, int modelLayout, Class<RadioStationHolder> viewHolderClass, Query query, Context context) {
        super(modelClass, modelLayout, viewHolderClass, query);
        this.context = context;
        imageLoader = new ImageLoader(this.context);
        gt=new GetThis(context);
    }

    @Override
    protected void populateViewHolder(final RadioStationHolder viewHolder, final RadioStationModel model, final int position) {
        // A row is hidden only when status_enable is exactly "false"; any other value shows it, so
        // a recycled holder that was hidden for one station is shown again for the next.
        if("false".equals(model.getStatus_enable())){
            viewHolder.mainHolder.setVisibility(View.GONE);
        }else{
            viewHolder.mainHolder.setVisibility(View.VISIBLE);
        }
        // The gradient comes from GetThis on every bind, so rows pick up the current theme when
        // they are rebound.
        viewHolder.frameLayout.setBackgroundResource(gt.getGradientTheme());
        viewHolder.name.setText(model.getName());
        viewHolder.name.setSelected(true);
        viewHolder.name.setTypeface(Typeface.createFromAsset(context.getAssets(),"fonts/arial.otf"),Typeface.NORMAL);

        // Only an exactly empty slogan hides the line; a null slogan takes the visible branch.
        if("".equals(model.getSlogan())) {
            viewHolder.slogan.setVisibility(View.GONE);
        } else{
            viewHolder.slogan.setVisibility(View.VISIBLE);
            viewHolder.slogan.setText(model.getSlogan());
            viewHolder.slogan.setSelected(true);
        }

        gt.getThisInt("selectedposition");
        viewHolder.listView.setClickable(true);
        viewHolder.listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // The dialog and receiver are set up before the activity starts, so the completion
            // broadcast finds both in place.
            showProgressDialog("Loading...");
            register();
            try{
                // Copies the station's fields into extras under fixed string keys; renaming a key
                // changes what the receiving activity finds under it.
                Intent mainactivity=new Intent(context,RadioPlayerMain.class);
                mainactivity.putExtra("id",model.getId());
                mainactivity.putExtra("position", model.getPosition());
                mainactivity.putExtra("name",model.getName());
                mainactivity.putExtra("slogan",model.getSlogan());
                mainactivity.putExtra("image",model.getImage());
                mainactivity.putExtra("about",model.getDescription());
                mainactivity.putExtra("address",model.getAddress());
                mainactivity.putExtra("stream1",model.getStream1());
                mainactivity.putExtra("stream2",model.getStream2());
                mainactivity.putExtra("stream3",model.getStream3());
                mainactivity.putExtra("stream4",model.getStream4());
                mainactivity.putExtra("stream5",model.getStream5());
                mainactivity.putExtra("facebook",model.getFacebook());
                mainactivity.putExtra("facebookid",model.getFacebookid());
                mainactivity.putExtra("twitter",model.getTwitter());
                mainactivity.putExtra("twitterid",model.getTwitterid());
                mainactivity.putExtra("instagram",model.getInstagram());
                mainactivity.putExtra("youtube",model.getYoutube());
                mainactivity.putExtra("website",model.getWebsite());
                mainactivity.putExtra("donation",model.getDonation());
                mainactivity.putExtra("contact_email",model.getContact_email());
                mainactivity.putExtra("request_email",model.getRequest_email());
                mainactivity.putExtra("mobile",model.getMobile());
                mainactivity.putExtra("phone",model.getPhone());

                mainactivity.putExtra("schedule_enable",model.getSchedule_enable());
                mainactivity.putExtra("dj_enable",model.getDj_enable());
                mainactivity.putExtra("chat_enable",model.getChat_enable());
                mainactivity.putExtra("status_enable",model.getStatus_enable());

                // With FLAG_ACTIVITY_SINGLE_TOP, an instance of RadioPlayerMain already on top of
                // the task gets this intent through onNewIntent instead of a new instance being
                // created.
                mainactivity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(mainactivity);

            }catch (Exception e){
                // A failure here is only printed; the dialog stays shown and the receiver stays
                // registered until a LOAD_COMPLETE broadcast arrives.
                e.printStackTrace();
            }

            }
        });
        // Runs on every bind, so a recycled row's logo is replaced with this station's image.
        imageLoader.DisplayImage(model.getImage(), viewHolder.image);
    }

    public void register(){
        if(completeRadioLoading==null) {
            completeRadioLoading=new loadCompleteReceiver();
        }
        // Registers through the adapter's context; the receiver undoes this itself once the
        // completion broadcast is handled.
        context.registerReceiver(completeRadioLoading,new IntentFilter(LOAD_COMPLETE));
    }

    /**
     * Closes the loading dialog and unregisters itself, so a single registration handles exactly
     * one completion broadcast.
     */
    private class loadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(LOAD_COMPLETE)) {
                if (pDialog != null) pDialog.dismiss();
                if(completeRadioLoading!=null){
                    context.unregisterReceiver(completeRadioLoading);}
                Log.i("RECEIVER","Receive command from activity closing Dialog");

            }

        }
    }

    /**
     * Appends "..." to the given text, so the tap handler's "Loading..." is displayed as
     * "Loading......".
     */
    public void showProgressDialog(String name){
        try {
            if(pDialog==null){
                pDialog = new ProgressDialog(context);}

            pDialog.setMessage(name+"...");
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.setCancelable(true);
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // The finally block shows the dialog even if the setup above threw.
            pDialog.show();
        }
    }
}
