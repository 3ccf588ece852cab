/*
 * Besides the run entry point, this file holds the helpers SplashActivityTest shares. pointAt must
 * be called before an activity is created, so every URL and path goes to the local server and the
 * emulated storage. runUntilGameStarts steps Robolectric's main looper by hand, which is how
 * callbacks posted from download and network threads get to run.
 */
package org.garranix.garranix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.util.function.Consumer;

import org.garranix.garranix.utils.Constants;
import org.garranix.garranix.utils.Utils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import stubserver.FolderServer;

/**
 * The start: Robolectric plays Android and the user. It serves a folder (-Dfolder, stubs/sample by default)
 * on loopback, launches SplashActivity, allows the storage permission, prints each new text of the splash
 * screen until GarranixActivity is started (or -Dlimit seconds pass), then launches it once more and prints
 * what it hands to GarranixActivity.
 * Run: mvn -B test -Dtest=Start -Dfolder=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        HttpServer server = FolderServer.start(new File(System.getProperty("folder", "stubs/sample")));
        pointAt(server);
        // -Dlimit is in seconds, 300 by default or when it isn't a number, and it is turned into
        // milliseconds.
        long limit = Long.getLong("limit", 300) * 1000;

        System.out.println("== First launch");
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        System.out.println("Asks for " + String.join(", ", request.requestedPermissions) + ": Allow");
        // Granted in the shadow application too, so later permission checks match the result
        // passed below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        show(runUntilGameStarts(splash, limit, System.out::println));

        System.out.println("== Later launch");
        // A second activity in the same run keeps the preferences and files the first left behind,
        // so it sees a later launch.
        SplashActivity later = Robolectric.setupActivity(SplashActivity.class);
        show(runUntilGameStarts(later, limit, System.out::println));
        server.stop(0);
    }

    /** Points Constants at this machine: the server's host, and the app's files folder for the device's. */
    static void pointAt(HttpServer server) {
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // Only the scheme, host and port change; the path of each URL is kept.
        Constants.BASE_URL = host + URI.create(Constants.BASE_URL).getPath();
        Constants.GAME_URL1 = host + URI.create(Constants.GAME_URL1).getPath();
        Constants.GAME_URL2 = host + URI.create(Constants.GAME_URL2).getPath();
        Constants.GAME_URL3 = host + URI.create(Constants.GAME_URL3).getPath();
        String root = Utils.getRootDirPath(RuntimeEnvironment.getApplication()) + "/";
        // Assumes that PATH, DOWNLOAD_PATH and EXTRACTION_PATH start with DESTINATION_PATH: that
        // many leading characters are cut from each and replaced by root.
        int device = Constants.DESTINATION_PATH.length();
        Constants.PATH = root + Constants.PATH.substring(device);
        Constants.DOWNLOAD_PATH = root + Constants.DOWNLOAD_PATH.substring(device);
        Constants.EXTRACTION_PATH = root + Constants.EXTRACTION_PATH.substring(device);
        // Set last because the lines above measure the old prefix by it; a second call then cuts
        // root.length() characters and gives the same values.
        Constants.DESTINATION_PATH = root;
    }

    /** Runs the main looper a task at a time, handing on each new "title | progress line | bar%" of the splash screen. */
    static Intent runUntilGameStarts(SplashActivity splash, long limitMs, Consumer<String> screens) throws InterruptedException {
        // Tasks posted by background threads wait in this looper until runOneTask runs them.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String screen = "";
        // The limit is wall-clock time because downloads take real time; when the looper is idle,
        // the loop sleeps 5 ms instead of spinning.
        for (long end = System.currentTimeMillis() + limitMs; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // A screen looks like "Downloading resources 1/3 | 0.06MB/0.06MB | 100%". The consumer
            // runs between looper tasks, so blocking inside it holds up the main thread.
            String now = text(splash, R.id.title_loading_textview) + " | " + text(splash, R.id.textViewProgressOne)
                    + " | " + ((ProgressBar) splash.findViewById(R.id.progressBarOne)).getProgress() + "%";
            if (!now.equals(screen)) {
                screens.accept(screen = now);
            }
            // getNextStartedActivity removes the intent it returns, so each start is seen only
            // once.
            Intent started = shadowOf(splash).getNextStartedActivity();
            if (started != null && started.getComponent() != null) { // not the permission request
                return started;
            }
        }
        // null when limitMs passes with no start; with a limit of 0, no task runs at all.
        return null;
    }

    private static String text(SplashActivity splash, int id) {
        return ((TextView) splash.findViewById(id)).getText().toString();
    }

    private static void show(Intent started) {
        if (started == null) {
            System.out.println("GarranixActivity was not started in time");
            return;
        }
        System.out.println("Starts " + started.getComponent().getShortClassName() + " with data " + started.getData());
        for (String key : started.getExtras().keySet()) {
            System.out.println("  " + key + " = " + started.getExtras().get(key));
        }
        // Starts GarranixActivity with the exact intent the splash built, to print what it shows.
        GarranixActivity game = Robolectric.buildActivity(GarranixActivity.class, started).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        System.out.println("GarranixActivity shows: " + ((TextView) content.getChildAt(0)).getText());
    }
}
