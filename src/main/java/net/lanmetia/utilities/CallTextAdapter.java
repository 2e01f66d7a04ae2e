/*
 * Binds a list of phone entries to rows that show the number, a dial button and, for entries typed
 * "mobile", a text-message button. The ListView calls getView for each visible row. Each call
 * reuses or inflates a row and re-attaches click listeners that capture that row's entry. The
 * listeners then start a dialer or messaging activity through the stored Context. The list must
 * hold no null entries, since each one is dereferenced at once.
 */
package net.lanmetia.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.lanmetia.radyobandera.R;

/**
 * The base ArrayAdapter only stores the items and reports their count; row creation is fully
 * overridden below.
 */
public class CallTextAdapter extends ArrayAdapter<CallTextAdapterNumbers> {

    /**
     * Used to start activities and reach the package manager; it is the same Context the base
     * class returns from getContext().
     */
    public Context conts;
    private PopupWindow mPopupWindow;

    /**
     * Passing 0 as the layout resource works only because getView never falls back to the base
     * implementation, which would inflate that resource. The list is handed to the base class by
     * reference, so later changes to it show after notifyDataSetChanged.
     */
    public CallTextAdapter(Context cont, ArrayList<CallTextAdapterNumbers> numberL, String portal) {
        super(cont, 0, numberL);
        conts = cont;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        final CallTextAdapterNumbers numbers = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the list adds the returned row to itself.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_calltext_list, parent, false);
        }

        // Lookup view for data population
        final TextView phoneNumber = convertView.findViewById(R.id.dialog_calltext_action_phoneNumber);
        final ImageView actionCall = convertView.findViewById(R.id.dialog_calltext_actionCall);
        final ImageView actionSMS = convertView.findViewById(R.id.dialog_calltext_actionSMS);

        // A new popup is built on every bind and only its outside-touch behaviour is configured;
        // the field keeps the latest one.
        mPopupWindow = new PopupWindow(conts);
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only an outside touch is consumed; returning false lets every other touch reach
                // the popup normally.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // dismiss when touched outside
                    mPopupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        // The equals call is on the literal, so a null type throws nothing; non-mobile rows hide
        // the SMS button that a recycled view may still show.
        if("mobile".equals(numbers.type)) {
            // Listeners are set on each bind because a recycled row still carries the previous
            // entry's listener; reassigning makes the tap use this position's number.
            actionSMS.setVisibility(View.VISIBLE);
            actionSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                        // Uri.encode escapes characters such as + and spaces so the number stays
                        // one URI part; the raw number also goes in the address extra.
                        sendIntent.setData(Uri.parse("smsto:" + Uri.encode(numbers.phone)));
                        sendIntent.putExtra("address", numbers.phone);
                        sendIntent.putExtra("sms_body", "");

                        PackageManager pm = conts.getPackageManager();
                        List<ResolveInfo> appsList = pm.queryIntentActivities(sendIntent, 0);

                        // prefer an activity whose package name contains "sms"
                        for(int i = 0; i < appsList.size(); i++) {
                            // The loop does not stop at the first match, so the last matching
                            // package in the list wins: with "a.sms" then "b.sms.plus" the
                            // component becomes b.sms.plus. contains is case-sensitive, so "SMS"
                            // does not match. With no match the intent stays implicit and the
                            // system resolves it.
                            ResolveInfo packageInfo = appsList.get(i);
                            String packageName = packageInfo.activityInfo.packageName;
                            boolean mypackage = packageName.contains("sms");
                            if(mypackage) {
                                final ComponentName name = new ComponentName(packageName, packageInfo.activityInfo.name);
                                sendIntent.setComponent(name);
                            }
                        }

                        // startActivity sits inside the try, so a missing handler or any other
                        // exception is swallowed and the tap does nothing.
                        conts.startActivity(sendIntent);
                    }catch(Exception e) {}
                }
            });
        }else{
            actionSMS.setVisibility(View.GONE);
        }

        actionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in and leaves placing
                // the call to the user, so no call permission is needed. No exception is caught on
                // this path.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numbers.phone));
                conts.startActivity(callIntent);
                Log.d("CALL",numbers.phone);
            }
        });

        // Set on every bind, so a recycled row never keeps the previous number.
        phoneNumber.setText(numbers.phone);

        // Return the completed view to render on screen
        return convertView;
    }
}
