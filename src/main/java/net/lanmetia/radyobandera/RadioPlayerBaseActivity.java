package net.lanmetia.radyobandera;

import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import net.lanmetia.services.MainRadioService;

/**
 * Base activity that keeps MainRadioService running for as long as its screens are in use.
 */
public class RadioPlayerBaseActivity extends AppCompatActivity  {

    private Intent myServiceIntent;
    // Screens of this kind that are started; one that opens as another finishes is counted first.
    private static int startedScreens;


    @Override
    protected void onStart() {
        myServiceIntent = new Intent(RadioPlayerBaseActivity.this,MainRadioService.class);
        // Called on every start. If the service is already running, it only receives another start
        // request.
        startService( myServiceIntent );
        startedScreens++;
        Log.d("BASE ACTIVITY", "started");
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The service is stopped only when this activity is finishing and no other such screen is
        // started, so backgrounding, a configuration change or the next screen keeps it running.
        startedScreens--;
        if(isFinishing() && startedScreens == 0) {
            stopService(myServiceIntent);
        }
        Log.d("BASE ACTIVITY", "stopped");
        super.onStop();
    }
}
