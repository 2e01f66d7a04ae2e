/*
 * Shows an app open ad each time the app process comes to the foreground, as long as ads are
 * enabled in stored settings and the last display was more than four hours ago. The Application
 * registers itself for activity lifecycle callbacks, so it can track the current activity, and as
 * a process lifecycle observer, so it can react to foreground events. The inner AppOpenAdManager
 * loads one ad at a time and treats it as usable for four hours. It shows the ad on the tracked
 * activity and saves the display time under "lastappopen". When no ad is shown, or once the shown
 * ad closes, the caller's completion listener is called.
 */
package net.lanmetia.radyobandera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.lanmetia.utilities.GetThis;

public class AppOpen extends Application implements Application.ActivityLifecycleCallbacks,LifecycleObserver {
    private static final String TAG ="AppOpen.java" ;
    /**
     * Read only in onCreate, where an empty ad id skips Mobile Ads setup.
     */
    private static _Config config;
    /**
     * The activity an ad is shown on; it stays null until the first onActivityStarted.
     */
    private Activity currentActivity;
    private AppOpenAdManager appOpenAdManager;
    private static GetThis gt;
    /**
     * Recomputed from stored settings on every show attempt, so a settings change applies on the
     * next foreground.
     */
    boolean showappopen;
    /**
     * Reloaded from "lastappopen" just before each show decision and compared against the
     * four-hour gap.
     */
    private long appOpenLastDisplays;
    /**
     * Raised only while an ad is showing and reset to 0 straight after, so it never holds more
     * than 1 between calls.
     */
    long counter=0;
     @Override
        public void onCreate() {
            super.onCreate();

            // Registering here, before any activity starts, lets currentActivity be set by the
            // first onActivityStarted.
            registerActivityLifecycleCallbacks(this);
            // gt must exist before the manager runs, because both loading and showing read their
            // settings through it.
            gt=new GetThis(this);
            config=new _Config();
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            appOpenAdManager = new AppOpenAdManager();
            // The SDK and test device configuration are set up only when _Config gives a non-empty
            // ad id.
            if(!"".equals(config.getADMOB_ID())){
                // Initialize the Mobile Ads SDK.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        Log.d("ADS", "MobileAds.initialize() - OK");
                    }
                });

                // Ad requests from the devices in this list are served test ads instead of live
                // ones.
                List<String> testDeviceIds = Arrays.asList("B79778808A8D7C7542CD7EEC14CF9989","7768297928D2817561EC994D8FFA9038","15FA2B75245DAE47F5BC2C4E2DE27628","7DB85C9667BDC72D35C663AA4F2B5F27","3B10EE6F16EDE6F52721DBB78986D3F7","731665D23B7DEC7AD10321CFBC2BA968");
                RequestConfiguration configuration =
                        new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);
                Log.d("ADS", "Google Mobile Ads SDK Version: " + MobileAds.getVersion());
            }
             // Logged whether or not the SDK was initialized above.
             Log.d(TAG, "Google Mobile Ads SDK Version: " + MobileAds.getVersion());

        }

        /**
         * Runs on the process-wide ON_START, which fires when the app as a whole moves to the
         * foreground, not on each activity start.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        protected void onMoveToForeground() {
            // Show the ad (if available) when the app moves to foreground.
            appOpenAdManager.showAdIfAvailable(currentActivity);
        }


        // Called once an app open ad has finished showing, or when none is shown.
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }
         @Override
        public void onActivityStarted(Activity activity) {
            // An ad activity is started when an ad is showing, which could be AdActivity class from Google
            // SDK or another activity class implemented by a third party mediation partner. Updating the
            // currentActivity only when an ad is not showing.
            if (!appOpenAdManager.isShowingAd) {
                currentActivity = activity;
            }
        }
            /**
             * Lets callers outside this class request an ad with their own listener; the listener
             * still fires when no ad is shown.
             */
            public void showAdIfAvailable(
            final Activity activity,
            OnShowAdCompleteListener onShowAdCompleteListener) {
            // We wrap the showAdIfAvailable to enforce that other classes only interact with AppOpen
            // class.
            appOpenAdManager.showAdIfAvailable(activity, onShowAdCompleteListener);
        }
        /**
         * Inner class that loads and shows app open ads.
         */
        private class AppOpenAdManager {

            private static final String LOG_TAG = "AppOpenAdManager";

            /**
             * Holds a loaded ad until it is dismissed or fails to show; after four hours
             * isAdAvailable ignores it and a new load replaces it.
             */
            private AppOpenAd appOpenAd = null;
            /**
             * Keeps a second request from starting while one is still in flight.
             */
            private boolean isLoadingAd = false;
            /**
             * Also read by the outer onActivityStarted, so the ad's own activity never becomes
             * currentActivity.
             */
            private boolean isShowingAd = false;
            private long loadTime = 0;

            /**
             * Constructor.
             */
            public AppOpenAdManager() {
            }

            /**
             * Returns at once when a load is running or a fresh ad is already held, so repeated
             * foregrounds never stack requests.
             */
            private void loadAd(Context context) {
                if (isLoadingAd || isAdAvailable()) {
                    return;
                }
                isLoadingAd = true;
                AdRequest request = new AdRequest.Builder().build();
                // When "show_appopen" is not "true", the request is sent with an empty unit id.
                AppOpenAd.load(
                        context, "true".equals(gt.getThisString("show_appopen", "true")) ? gt.getThisString("appopen_id", "") : "", request,AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                        new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            // Stamped on success only, so the four-hour age check counts from the
                            // moment the ad arrived.
                            loadTime = (new Date()).getTime();
                            Log.d(LOG_TAG, "onAdLoaded.");

                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Clearing the flag on failure lets the next foreground try again.
                            isLoadingAd = false;
                            Log.d(LOG_TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
                        }
                    }
                );
            }

            /**
             * For example, numHours 4 gives a limit of 14,400,000 ms, so an ad loaded 5 hours ago
             * (18,000,000 ms) fails the check.
             */
            private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
                long dateDifference = (new Date()).getTime() - this.loadTime;
                long numMilliSecondsPerHour = 3600000;
                return (dateDifference < (numMilliSecondsPerHour * numHours));
            }

            private boolean isAdAvailable() {
                // The null test comes first, so loadTime, which is 0 before any load, does not
                // matter when no ad is held.
                return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
            }

            /**
             * Used for foreground events, where nothing needs to happen after the ad closes.
             */
            private void showAdIfAvailable(final Activity activity) {
                // Show the ad if one isn't already showing.
                showAdIfAvailable(
                        activity,
                        new OnShowAdCompleteListener() {
                          @Override
                          public void onShowAdComplete() {
                            // Empty because the user will go back to the activity that shows the ad.
                          }
                        });
            }

            private void showAdIfAvailable(
                    final Activity activity,
                    OnShowAdCompleteListener onShowAdCompleteListener) {
                // If the app open ad is already showing, do not show the ad again.
                if (isShowingAd) {
                    // Nothing more is shown for a request made while an ad is showing, so its
                    // listener is called right away, after which the counter resets to 0.
                    counter=counter+1;
                    Log.d(LOG_TAG, "The app open ad is already showing. "+counter);
                    if (counter>0){
                        onShowAdCompleteListener.onShowAdComplete();
                        counter=0;
                    }
                    return;
                }

                // If the app open ad is not available yet, invoke the callback then load the ad.
                if (!isAdAvailable()) {
                    // The listener runs before the load starts, so the caller never waits on the
                    // network; the loaded ad is only used on a later foreground.
                    Log.d(LOG_TAG, "The app open ad is not ready yet.");
                    onShowAdCompleteListener.onShowAdComplete();
                    loadAd(activity);
                    return;
                }

                // The callback is attached before show so dismissal or a show failure always
                // resets state and notifies the listener.
                appOpenAd.setFullScreenContentCallback(
                        new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Set the reference to null so isAdAvailable() returns false.
                                appOpenAd = null;
                                isShowingAd = false;

                                onShowAdCompleteListener.onShowAdComplete();
                                Log.d(LOG_TAG, "onAdDismissedFullScreenContent.");
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                                // Set the reference to null so isAdAvailable() returns false.
                                appOpenAd = null;
                                isShowingAd = false;

                                onShowAdCompleteListener.onShowAdComplete();
                                Log.d(LOG_TAG, "onAdFailedToShowFullScreenContent: " + adError.getMessage());
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                Log.d(LOG_TAG, "onAdShowedFullScreenContent.");
                            }
                        });
                appOpenLastDisplays = gt.getThisLong("lastappopen");
                // Ads count as set up only when "show_appopen" is "true" and "appopen_id" is
                // non-empty.
                showappopen="true".equals(gt.getThisString("show_appopen", "true")) && !"".equals(gt.getThisString("appopen_id", ""));
                // 4 hours in milliseconds
                Long timeinMillis=14400000L;
                Log.d("AppOpen.java", "APPOPEN_current:"+System.currentTimeMillis());
                Log.d("AppOpen.java", "APPOPEN_watched:"+appOpenLastDisplays );
                Log.d("AppOpen.java", "APPOPEN_total:"+(System.currentTimeMillis()-appOpenLastDisplays) );
                // For example, a gap of 5,400,000 ms logs "90/240 minutes".
                Log.d("AppOpen.java", "APPOPEN_Will shows ads in: "+((System.currentTimeMillis()-appOpenLastDisplays)/1000/60)+"/"+(timeinMillis/1000/60)+" minutes");

                if(showappopen) {
                    // For example, a last display 3 hours ago gives 10,800,000 ms, which is not
                    // above 14,400,000, so the held ad is kept unshown and the listener fires.
                    if (System.currentTimeMillis() - appOpenLastDisplays > timeinMillis) {
                        // The flag is set before show so the ad activity starting next does not
                        // replace currentActivity.
                        isShowingAd = true;
                        appOpenAd.show(activity);
                        // The time is saved once show is called, not when the ad closes, so the
                        // four hours count from the start of the display.
                        gt.saveThisLong("lastappopen", System.currentTimeMillis());
                        Log.d(LOG_TAG, "Will show ad.");
                    } else {

                        // The loaded ad stays held, so it can still be shown on a later foreground
                        // while it is under four hours old.
                        onShowAdCompleteListener.onShowAdComplete();
                        Log.d(LOG_TAG, "Already shown.");
                    }
                }else{
                    // In this case the ad is also kept but not shown, and the listener fires
                    // straight away.
                    onShowAdCompleteListener.onShowAdComplete();
                    Log.d(LOG_TAG, "Not setup");
                }
            }
        }
        /**
         * These callbacks have empty bodies and exist only to meet the ActivityLifecycleCallbacks
         * interface.
         */
        @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivityResumed(Activity activity) {}
            @Override
            public void onActivityStopped(Activity activity) {}
            @Override
            public void onActivityPaused(Activity activity) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
    }
