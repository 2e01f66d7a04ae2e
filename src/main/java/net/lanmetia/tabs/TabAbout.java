/*
 * Shows an about page whose text comes from settings read through GetThis, and wires four tappable
 * views: a developer website link, the developer's store listing, this app's store page and a
 * privacy policy page. The developer-apps tap may show an interstitial ad first. setupInterestial
 * loads that ad into the interstitial field, and the tap handler swaps in its own callback, which
 * opens the store listing and starts the next load. A broadcast receiver registered in onResume
 * re-reads the about text and may start the first ad load when DATA_UPDATED arrives.
 */
package net.lanmetia.tabs;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.database.DatabaseReference;

import java.util.Timer;
import java.util.TimerTask;

import net.lanmetia.radyobandera.R;
import net.lanmetia.radyobandera.BuildConfig;
import net.lanmetia.utilities.GetThis;

public class TabAbout extends Fragment {

    private static String TAG = "TabAbout";

    private TextView tabAboutContent;
    private TextView tabAboutVersion;
    /**
     * Neither field is assigned in this class; they are read only when the views are tapped, so
     * they must hold values before then.
     */
    public String developer_id;
    public String developer_website;
    private ImageView devwebsite;
    private ImageView moreapps;
    private ImageView abouticon;

    private GetThis gt;

    private Button pp;

    private boolean proceedtolink = false;

    private DatabaseReference mDatabase;
    /**
     * Set to true once a first load is started and never cleared here, so updateIntAds starts at
     * most one load; later loads come from the ad callbacks.
     */
    private Boolean intIsSetup = false;
    /**
     * Holds the most recently loaded ad, or null before any load finishes or after a load fails;
     * the developer-apps tap goes straight to the store when it is null.
     */
    private InterstitialAd interstitial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // If inflation throws, the stack trace is printed and null is returned, so the fragment
        // has no view.
        try {
            View view = inflater.inflate(R.layout.tab_about, container, false);

            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        gt = new GetThis(getActivity());

        // Views are looked up through the activity rather than this fragment's view, so these IDs
        // must already be in the activity's hierarchy when this runs.
        tabAboutContent = getActivity().findViewById(R.id.tabAboutContent);
        tabAboutVersion = getActivity().findViewById(R.id.tabAboutVersion);

        devwebsite = getActivity().findViewById(R.id.tabAboutDeveloper);
        moreapps = getActivity().findViewById(R.id.tabAboutApps);
        abouticon = getActivity().findViewById(R.id.tabAboutIcon);

        pp = getActivity().findViewById(R.id.privacyPolicyAbout);

        tabAboutVersion.setText("VERSION " + BuildConfig.VERSION_NAME);

        devwebsite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Any exception, such as no app that can open the URL, is printed and the tap
                    // does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(developer_website)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        moreapps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An ad is tried only when show_int is "true" (the default when unset) and
                    // int_id is non-empty; for example, with show_int set to "false" the store
                    // opens at once.
                    if ("true".equals(gt.getThisString("show_int", "true"))
                            && !"".equals(gt.getThisString("int_id", ""))) {

                        // A null interstitial means no load has succeeded yet, so the user is sent
                        // to the store without waiting for an ad.
                        if (interstitial != null) {
                            // This callback replaces the reloading one set in onAdLoaded, so it
                            // loads the next ad itself once this one is done.
                            interstitial
                                    .setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Called when fullscreen content is dismissed.
                                            openPlayStore();
                                            setupInterestial(gt.getThisString("int_id", ""));
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(
                                                AdError adError) {
                                            // Called when fullscreen content failed to show.
                                            openPlayStore();
                                            setupInterestial(gt.getThisString("int_id", ""));
                                        }
                                    });
                            // show returns at once, and the store opens later from one of the
                            // callbacks above, not from here.
                            interstitial.show(getActivity());

                            Log.i("admob", "interestial has loaded");
                        } else {
                            openPlayStore();
                        }
                    } else {
                        openPlayStore();
                    }
                } catch (ActivityNotFoundException e) {
                    openPlayStore();
                }
            }
        });

        abouticon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The market: scheme is tried first; if no app handles it, the same package is
                // opened as a web URL, and that second start is not guarded.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri
                            .parse("market://details?id=" + getActivity().getPackageName()));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://market.android.com/details?id="
                                    + getActivity().getPackageName())));
                }

            }
        });

        // The button background comes from the theme resource that GetThis returns.
        pp.setBackgroundResource(gt.getButtonTheme());
        pp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://www.radio-app.example/privacy-policy-app/")));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        // Runs once after all listeners are set, and again on each DATA_UPDATED broadcast.
        updateContents();

    }

    private void updateContents() {
        // An empty stored "about" value keeps the text already in the layout rather than blanking
        // it.
        if (!"".equals(gt.getThisString("about", ""))) {
            tabAboutContent.setText(gt.getThisString("about", ""));
        }
        updateIntAds();
    }

    private void updateIntAds() {
        // The intIsSetup check keeps repeated DATA_UPDATED broadcasts from starting more loads;
        // only the first non-empty int_id starts one.
        if (!"".equals(gt.getThisString("int_id", "")) && !intIsSetup) {
            setupInterestial(gt.getThisString("int_id", "").toString());
        }

    }

    /**
     * Not guarded, so an ActivityNotFoundException reaches the caller.
     */
    public void openPlayStore() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/developer?id=" + developer_id)));
    }

    RadioUpdateReceiver radioUpdateReceiver;

    @Override
    public void onResume() {
        // One receiver instance is reused across resumes so onDestroy can unregister the same
        // object; a later resume first takes off the filters of the one before, so that each
        // broadcast arrives once.
        if (radioUpdateReceiver == null)
            radioUpdateReceiver = new RadioUpdateReceiver();
        else
            getActivity().unregisterReceiver(radioUpdateReceiver);
        // Registering the same receiver object again adds a second filter rather than replacing
        // the first, so this one receiver gets both actions.
        getActivity().registerReceiver(radioUpdateReceiver, new IntentFilter("DATA_DOWNLOAD"));
        getActivity().registerReceiver(radioUpdateReceiver, new IntentFilter("DATA_UPDATED"));
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Unregistering once removes both filters; the null check covers a fragment that never
        // reached onResume.
        if (radioUpdateReceiver != null)
            getActivity().unregisterReceiver(radioUpdateReceiver);
        super.onDestroy();
    }

    private class RadioUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // DATA_DOWNLOAD is only logged. DATA_UPDATED refreshes the text and may start the
            // first ad load.
            if (intent.getAction().equals("DATA_DOWNLOAD")) {
                Log.d(TAG, TAG + " Downloading Data");
            }
            if (intent.getAction().equals("DATA_UPDATED")) {
                Log.d(TAG, TAG + " Data Updated");
                updateContents();
            }

        }

    }

    private void setupInterestial(String int_id) {
        // Does nothing when the id is empty or show_int is not "true", so turning ads off also
        // stops the chain of reloads.
        if (!"".equals(int_id) && "true".equals(gt.getThisString("show_int", "true"))) {

            AdRequest adRequest = new AdRequest.Builder().build();
            // Set before the result is known, so even after a failed load updateIntAds will not
            // start another.
            intIsSetup = true;
            InterstitialAd.load(getActivity(), int_id, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // Stored so the developer-apps tap can show it.
                            interstitial = interstitialAd;
                            Log.i("ADS", "initInterestial() - onAdLoaded");
                            interstitialAd.setFullScreenContentCallback(
                                    new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            // Each reload runs on a new Timer thread after 5000
                                            // ms, five seconds, and calls setupInterestial from
                                            // that thread.
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    Log.d("ADS",
                                                            "setupInterestial() - The ad was shown. - onAdDismissedFullScreenContent - reloading ads");
                                                    setupInterestial(gt.getThisString("int_id",
                                                            ""));
                                                }

                                            }, 5000);
                                        }

                                        @Override
                                        public void onAdFailedToShowFullScreenContent(
                                                AdError adError) {
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    Log.d("ADS",
                                                            "setupInterestial() - The ad was shown. - onAdFailedToShowFullScreenContent - reloading ads");
                                                    setupInterestial(gt.getThisString("int_id",
                                                            ""));
                                                }

                                            }, 5000);
                                        }

                                        @Override
                                        public void onAdShowedFullScreenContent() {
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    Log.d("ADS",
                                                            "setupInterestial() - The ad was shown. - onAdShowedFullScreenContent - reloading ads");
                                                    setupInterestial(gt.getThisString("int_id",
                                                            ""));
                                                }

                                            }, 5000);
                                        }
                                    });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Cleared so a tap opens the store directly instead of showing an
                            // older ad.
                            interstitial = null;
                            Log.i("ADS", "initInterestial() ERROR-" + loadAdError.getMessage());
                        }
                    });

            // Logged as soon as the load is requested, before either load callback runs.
            Log.i("admob", "setup interestial ok");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
