package net.lanmetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.lanmetia.services.MainRadioService;

/**
 * The host's part of a run, which Robolectric leaves to the test: the database file the stand-in
 * serves, creating and binding MainRadioService, and running the main looper.
 */
public final class AppHost {
    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Points the database stand-in at a fresh file with this JSON as the server's tree. */
    public static void database(String json) throws IOException {
        // A new temp file per call keeps each test's data apart; it is removed when the JVM exits.
        File file = File.createTempFile("database", ".json");
        file.deleteOnExit();
        try (Writer writer = new FileWriter(file)) {
            writer.write(json);
        }
        // Must be set before the service or any screen reads the database.
        System.setProperty("stub.database.file", file.getAbsolutePath());
    }

    /** Creates MainRadioService as the system would and lets activities bind to it. */
    public static MainRadioService startService() {
        ServiceController<MainRadioService> controller =
                Robolectric.buildService(MainRadioService.class, new Intent(app(), MainRadioService.class));
        // create followed by one start command with start id 1, as a started service would
        // receive.
        MainRadioService service = controller.create().startCommand(0, 1).get();
        // Without this, bindService from an activity gets no binder under Robolectric.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MainRadioService.class), service.onBind(null));
        return service;
    }

    public static void idle() {
        // Runs the main looper tasks due within the next 100 ms of clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 50 ms sleep, about ten seconds; each round also moves the looper
        // clock 100 ms, so both background threads and delayed posts make progress.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // One more idle and check, so a condition reached in the last round still passes.
        idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached in time");
        }
    }
}
