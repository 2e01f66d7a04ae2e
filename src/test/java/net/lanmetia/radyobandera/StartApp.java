package net.lanmetia.radyobandera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.lanmetia.AppHost;

/**
 * The app's start in its host (README: mvn -B test -Dtest=StartApp); not part of the test run.
 * It opens the launcher with the sample database and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The relative path is resolved against the working directory, so the command must run
        // from the project root.
        System.setProperty("stub.database.file", new File("stubs/sample-database.json").getAbsolutePath());
        System.out.println("Application: " + AppHost.app().getClass().getName());
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        // The launcher class comes from the package's launch intent instead of being named here.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        // The screen asked for the service; the host creates it.
        System.out.println("Service started: " + shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
        AppHost.startService();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        AppHost.waitFor(() -> list.getChildCount() > 0);
        System.out.println("Screen: " + main.getClass().getSimpleName());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows whose mainHolder is visible are printed as stations.
            if (row.findViewById(R.id.mainHolder).getVisibility() == View.VISIBLE) {
                System.out.println("Station: " + ((TextView) row.findViewById(R.id.stationName)).getText());
            }
        }
        System.out.println("About: " + ((TextView) main.findViewById(R.id.tabAboutContent)).getText());
        System.out.println("Version: " + ((TextView) main.findViewById(R.id.tabAboutVersion)).getText());
    }
}
