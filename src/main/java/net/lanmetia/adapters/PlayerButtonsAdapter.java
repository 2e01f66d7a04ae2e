/*
 * Binds a list of drawable resource IDs to image buttons and runs a different action for each
 * click, chosen by which drawable the button shows. Station details come from string extras on the
 * Intent given to the constructor, read through getIntent at click time. A click either starts an
 * in-app screen with the extras it needs and FLAG_ACTIVITY_REORDER_TO_FRONT, opens an ACTION_VIEW
 * link, or shows a dialog listing numbers through displayDialog. The drawable ID is therefore both
 * the icon and the action key, and an ID with no matching case does nothing when clicked.
 */
package net.lanmetia.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.lanmetia.playeractivity.About;
import net.lanmetia.playeractivity.Chat;
import net.lanmetia.playeractivity.Djs;
import net.lanmetia.playeractivity.Request;
import net.lanmetia.playeractivity.Schedule;
import net.lanmetia.playeractivity.SendMail;
import net.lanmetia.playeractivity.Settings;
import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera.RadioPlayerMain;
import net.lanmetia.utilities.CallTextAdapter;
import net.lanmetia.utilities.CallTextAdapterNumbers;
import net.lanmetia.utilities.GetThis;

public class PlayerButtonsAdapter extends RecyclerView.Adapter<PlayerButtonsAdapter.SimpleViewHolder> {

    /**
     * Used to inflate rows, start every activity and build the number dialog.
     */
    public Context context;
    /**
     * Drawable IDs, one per button, in display order; each ID must match a case in the click
     * switch to have an action.
     */
    ArrayList<Integer> imageId;
    /**
     * Source of every station value the buttons use; nothing in this adapter writes to it.
     */
    Intent intent;
    /**
     * Only used here to theme the dialog's close button.
     */
    GetThis gt;
    RadioPlayerMain playerMain;

    /**
     * Keeps the caller's list and Intent by reference, so later changes to either show up on the
     * next bind or click.
     */
    public PlayerButtonsAdapter(Context c, ArrayList<Integer> imageIds,Intent i) {
        context = c;
        imageId = imageIds;
        this.intent = i;
        gt = new GetThis(c);
        playerMain = new RadioPlayerMain();
    }
    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches item views itself.
        View v = LayoutInflater.from(context).inflate(R.layout.social_list, parent, false);
        return new SimpleViewHolder(v);
    }
    @Override
    public void onBindViewHolder(SimpleViewHolder holder, final int position) {
        holder.button.setImageResource(imageId.get(position));
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured when the holder is bound, so the switch relies on the
                // holder being rebound whenever the list changes.
                switch (imageId.get(position)){
                    case R.drawable.btn_about:
                        Intent about = new Intent();
                        // name, about and address must all be present, since toString on a missing
                        // extra throws and this case has no try.
                        about.putExtra("name",getIntent("name").toString());
                        about.putExtra("about",getIntent("about").toString());
                        about.putExtra("address",getIntent("address").toString());
                        about.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        about.setClass(context, About.class);
                        context.startActivity(about);
                        break;
                    case R.drawable.btn_chat:
                        Intent chat = new Intent();
                        // Passes the raw value without toString, so a missing id becomes a null
                        // extra instead of throwing.
                        chat.putExtra("id",getIntent("id"));
                        chat.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        chat.setClass(context, Chat.class);
                        context.startActivity(chat);
                        break;
                    case R.drawable.btn_djs:
                        Intent djs = new Intent();
                        djs.putExtra("id",getIntent("id").toString());
                        djs.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        djs.setClass(context, Djs.class);
                        context.startActivity(djs);
                        break;
                    case R.drawable.btn_donation:
                        try{
                            // The station list adds "donation" only when it has one; if it is
                            // absent, toString throws, and the catch swallows that just as it does
                            // a failure to find an app for the URI.
                            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getIntent("donation").toString())));
                        }catch (Exception e){
                            // link could not be opened; ignored
                        }
                        break;
                    case R.drawable.btn_facebook:
                        try{
                            // Facebook app
                            PackageManager packageManager = context.getApplicationContext().getPackageManager();
                            PackageInfo packInfo;
                            // getPackageInfo throws NameNotFoundException when the package is not
                            // installed, which sends control to the catch that opens the plain
                            // link.
                            packInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
                            int version = packInfo.versionCode;
                            // An empty facebookid skips the app and opens the plain "facebook"
                            // link.
                            if(!"".equals(getIntent("facebookid").toString())) {
                                // Use Facebook Application if available
                                if (version >= 3002850) {
                                    // open the Facebook app using facebook url scheme.
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + getIntent("facebook").toString())));

                                } else {
                                    // older versions of fb app
                                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + getIntent("facebookid").toString())));
                                }
                            }else{
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent("facebook").toString())));
                            }
                        } catch (Exception e) {
                            // open url on browser
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent("facebook").toString())));
                        }
                        break;
                    case R.drawable.btn_instagram:
                        try{
                            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getIntent("instagram").toString())));
                        }catch (Exception e){
                            // link could not be opened; ignored
                        }
                        break;
                    case R.drawable.btn_mobile:
                        // The mobile value is dereferenced here, outside any try, so it must be
                        // present; it may hold several numbers separated by ";".
                        displayDialog(context,"MOBILE NUMBER",getIntent("mobile").toString(),"mobile");
                        break;

                    case R.drawable.btn_phone:
                        // The phone value is passed without toString, so a missing one reaches
                        // displayDialog as null; split then throws inside its try and the error is
                        // shown as a toast.
                        displayDialog(context,"PHONE NUMBER",getIntent("phone"),"telephone");
                        break;

                    case R.drawable.btn_request:
                        Intent request = new Intent();
                        // The Request screen receives the station name under "station_name", not
                        // "name".
                        request.putExtra("station_name",getIntent("name").toString());
                        request.putExtra("request_email",getIntent("request_email").toString());
                        request.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        request.setClass(context.getApplicationContext(), Request.class);
                        context.startActivity(request);
                        break;

                    case R.drawable.btn_schedule:
                        Intent schedule = new Intent();
                        schedule.putExtra("id",getIntent("id"));
                        schedule.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        schedule.setClass(context, Schedule.class);
                        context.startActivity(schedule);
                        break;

                    case R.drawable.btn_sendmail:
                        Intent mail = new Intent();
                        // Reads the Intent directly, which gives the same values as getIntent;
                        // both extras must be present because toString follows.
                        mail.putExtra("station_name",intent.getStringExtra("name").toString());
                        mail.putExtra("contact_email",intent.getStringExtra("contact_email").toString());
                        mail.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        mail.setClass(context.getApplicationContext(), SendMail.class);
                        context.startActivity(mail);
                        break;

                    case R.drawable.btn_settings:
                        Intent settings = new Intent();
                        settings.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        settings.setClass(context, Settings.class);
                        context.startActivity(settings);
                        break;

                    case R.drawable.btn_twitter:
                        try{
                            PackageManager packageManager = context.getApplicationContext().getPackageManager();
                            // throws when the Twitter app is not installed
                            packageManager.getPackageInfo("com.twitter.android", 0);
                            // A missing "twitterid" throws here and falls to the catch, which
                            // opens the web link.
                            if(!"".equals(getIntent("twitterid").toString())){
                                // Opens the app's user screen by numeric id; the web link is used
                                // when twitterid is empty.
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id="+ getIntent("twitterid").toString())));
                            }else{
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent("twitter").toString())));
                            }

                        }catch (Exception e){
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent("twitter").toString())));
                        }

                        break;

                    case R.drawable.btn_website:
                        try{
                            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getIntent("website").toString())));
                        }catch (Exception e){
                            // link could not be opened; ignored
                        }
                        break;

                    case R.drawable.btn_youtube:
                        try{
                            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(getIntent("youtube").toString())));
                        }catch (Exception e){
                            // link could not be opened; ignored
                        }
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One button per drawable ID.
        return imageId.size();
    }

    public String getIntent(String str){
        // Returns null for a key the Intent does not carry; callers that chain toString then
        // throw.
        return intent.getStringExtra(str);
    }

    @Override
    public long getItemId(int position) {
        // The position is the ID, so an item's ID changes if it moves in the list.
        return position;
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final ImageView button;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            // Every row layout must contain an ImageView with id socialButtons.
            button = itemView.findViewById(R.id.socialButtons);
        }
    }

    /**
     * Splits callNum on ";" and adds one row of the given type per piece, e.g. "111;222" gives
     * rows "111" and "222", a trailing ";" adds no empty row, and "" gives one empty row. Any
     * exception while building the dialog is printed and shown as a toast, so nothing escapes to
     * the click handler.
     */
    private void displayDialog(Context context, String dialogTitle, String callNum, String type){
        try{
            String[] numbers = callNum.split(";");
            final AppCompatDialog dialog = new AppCompatDialog(context);
            dialog.setContentView(R.layout.dialog_calltext);
            ListView phoneLis = dialog.findViewById(R.id.phoneLists);
            Button closeButton = dialog.findViewById(R.id.closeButton);
            TextView dialogTitles = dialog.findViewById(R.id.dialogTitle);
            ArrayList<CallTextAdapterNumbers> callTextAdapterNumbers = new ArrayList<>();
            // The adapter starts over an empty list; rows are added through it before it is
            // attached to the ListView.
            CallTextAdapter adapter = new CallTextAdapter(context,callTextAdapterNumbers,type);
            // The background comes from gt so the button follows the app's chosen theme.
            closeButton.setBackgroundResource(gt.getButtonTheme());

            for(int i=0;i<numbers.length;i++){
                CallTextAdapterNumbers numberLists = new CallTextAdapterNumbers(numbers[i].toString(),type);
                adapter.add(numberLists);
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialogTitles.setText(dialogTitle);
            // The adapter is attached only after every number has been added.
            phoneLis.setAdapter(adapter);
            dialog.show();
            dialog.setCancelable(true);
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(context,e.toString(),Toast.LENGTH_SHORT).show();
        }
    }
}
