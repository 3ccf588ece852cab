/*
 * Runs SplashActivity under Robolectric against a local folder server. Each test lays out files in
 * the served folder through serve, launches the activity and answers its storage request with
 * answerPermission. It then calls Start.runUntilGameStarts, which steps the main looper and
 * collects every screen text into screens. partsFolder builds a split archive of random bytes, so
 * the extracted game can be compared byte for byte with what was archived.
 */
package org.garranix.garranix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.garranix.garranix.utils.Constants;
import org.garranix.garranix.utils.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import stubserver.FolderServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Static and created once by pointAtServer, so while the class stays loaded every test shares
     * one server and one folder, including files that earlier tests served.
     */
    private static File served;
    private static HttpServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen text seen so far, in order; answerPermission and laterLaunch fill it.
     */
    private final List<String> screens = new ArrayList<>();
    /**
     * Set together with parts by partsFolder, and null until that is first called.
     */
    private byte[] game;
    private File parts;
    private SplashActivity splash;

    @Before
    public void pointAtServer() throws IOException {
        if (server == null) {
            served = Files.createTempDirectory("served").toFile();
            server = FolderServer.start(served);
        }
        // Called before every test even when the server is already up; repeating it yields the
        // same Constants values.
        Start.pointAt(server);
    }

    @Test
    public void splashAsksForStorageAndARefusalDownloadsNothing() throws Exception {
        // Part 1 is available, so a download started despite the refusal would have something to
        // fetch, which the DOWNLOAD_PATH check below would catch.
        serve(Constants.GAME_URL1, new byte[]{1});
        splash = Robolectric.setupActivity(SplashActivity.class);
        assertNotNull(splash.findViewById(R.id.title_loading_textview));
        assertNotNull(splash.findViewById(R.id.progressBarOne));
        assertNotNull(splash.findViewById(R.id.textViewProgressOne));
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The preference defaults to true, so false shows that the activity stored its first
        // launch while being set up.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstLaunch", true));

        // The 1000 ms of looper steps give a download that wrongly started time to create
        // DOWNLOAD_PATH.
        assertNull(answerPermission(splash, false, 1000));
        assertFalse(new File(Constants.DOWNLOAD_PATH).exists());
    }

    @Test
    public void gameAlreadyThereIsStartedWithTheDefaultAdSettings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File file = new File(Constants.PATH);
        // A one-byte file at PATH is enough here; the test needs only that the game file exists.
        Files.write(file.toPath(), new byte[]{1});
        splash = Robolectric.setupActivity(SplashActivity.class);
        // No permission is answered because it was granted before launch, yet the game must still
        // start.
        Intent started = Start.runUntilGameStarts(splash, 1000, screens::add);

        assertEquals(GarranixActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(file), started.getData());
        assertEquals(Constants.PATH, started.getStringExtra("org.garranix.garranix.Shortcuts"));
        // Defaults: a delay of 100, rate 90 and frequency 2, with the ad id extra being the
        // four-letter text "null", not a null reference.
        assertAdSettings(started, 100, "null", 90, 2);
        assertTrue(started.getBooleanExtra("firstLaunch", false));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstLaunchDownloadsThePartsWithProgressAndExtractsTheGameOffTheMainThread() throws Exception {
        // All three parts are served at once, so the downloads can run from 1/3 to 3/3 without a
        // failure.
        serveParts(1, 2, 3);
        splash = Robolectric.setupActivity(SplashActivity.class);
        assertNull(answerPermission(splash, true, 0));
        Intent started = Start.runUntilGameStarts(splash, 20000, screen -> {
            screens.add(screen);
            // the main thread waits here, so the game file has to come from the background
            for (long end = System.currentTimeMillis() + 5000; screen.startsWith("Extracting Resources...")
                    && !new File(Constants.PATH).exists(); LockSupport.parkNanos(20_000_000)) {
                // Checked on each 20 ms pass: if PATH is still missing after 5 s, the test fails;
                // any other screen leaves the loop at once.
                assertTrue("extraction waits for the main thread", System.currentTimeMillis() < end);
            }
        });

        // The first two parts are 65,536 bytes each, the split size, which toMB shows as 0.06MB,
        // so a finished part reads 0.06MB/0.06MB at 100%. The shorter last part isn't checked, and
        // the screens list is the failure message.
        assertTrue(screens.toString(), screens.contains("Downloading resources 1/3 | 0.06MB/0.06MB | 100%"));
        assertTrue(screens.contains("Downloading resources 2/3 | 0.06MB/0.06MB | 100%"));
        // An empty title, "Extracting resources..." as the progress line and the bar at 0.
        assertTrue(screens.contains(" | Extracting resources... | 0%"));
        assertGameExtractedAndStarted(started);
    }

    @Test
    public void theReachedPartSurvivesARestartAndAFailedPartIsFetchedAgain() throws Exception {
        serveParts(3);
        // Part 2 is removed, so the first attempt to fetch it fails.
        serve(Constants.GAME_URL2, null);
        File part1 = new File(Constants.DOWNLOAD_PATH, Constants.GAME_NAME1);
        part1.getParentFile().mkdirs();
        // Part 1 is put in place by hand, as if an earlier run had downloaded it.
        Files.copy(new File(partsFolder(), "game.z01").toPath(), part1.toPath());
        // downloadreach 2 means part 2 is the next one to fetch; after a finished install it is
        // back at 1. commit() writes at once, before the activity reads it.
        app.getSharedPreferences("downloadreachsp", 0).edit().putInt("downloadreach", 2).commit();
        splash = Robolectric.setupActivity(SplashActivity.class);

        // With part 2 missing, nothing can start within the 1000 ms.
        assertNull(answerPermission(splash, true, 1000));
        // Part 2 appears while the same activity keeps running, so the activity must fetch it
        // again by itself.
        serveParts(2);
        assertGameExtractedAndStarted(Start.runUntilGameStarts(splash, 20000, screens::add));
        // This shows that part 1 was not downloaded again.
        assertFalse(screens.toString().contains("Downloading resources 1/3"));
    }

    @Test
    public void aCorruptArchiveIsReportedNotStartedAndDownloadedAgainOnTheNextLaunch() throws Exception {
        serveParts(1, 3);
        // The URL of part 2 serves a copy of part 1, so every download succeeds and only the
        // extraction can fail.
        serve(Constants.GAME_URL2, Files.readAllBytes(new File(partsFolder(), "game.z01").toPath()));
        assertNull(answerPermission(Robolectric.setupActivity(SplashActivity.class), true, 3000));
        // The failure shows in the progress line under an empty title.
        assertTrue(screens.toString(), screens.get(screens.size() - 1).startsWith(" | Extraction failed: "));
        assertFalse(new File(Constants.PATH).exists());
        // The bad parts are gone and downloadreach is reset to 1, so the next launch starts over
        // with part 1.
        assertDownloadsDeleted();

        serveParts(2);
        // A fresh activity, with the permission still granted, downloads all three parts and
        // starts the game.
        assertGameExtractedAndStarted(Start.runUntilGameStarts(Robolectric.setupActivity(SplashActivity.class), 20000, screens::add));
    }

    @Test
    public void laterLaunchHandsOnTheAdMobSettingsOrDefaultsWhateverTheServiceAnswers() throws Exception {
        // admob_status 1 passes on the service's values from settings(): delay 30, id
        // interstitial-7, rate 60, frequency 3.
        assertAdSettings(laterLaunch(settings(1, 0, 0)), 30, "interstitial-7", 60, 3);
        // admob_status 0 gives a delay of 10 with the other defaults, unlike the 100 used when no
        // usable list arrives.
        assertAdSettings(laterLaunch(settings(0, 0, 0)), 10, "null", 90, 2);
        // No file, an empty list and text that isn't JSON all lead to the same defaults.
        assertAdSettings(laterLaunch(null), 100, "null", 90, 2);
        assertAdSettings(laterLaunch("[]"), 100, "null", 90, 2);
        assertAdSettings(laterLaunch("not a settings list"), 100, "null", 90, 2);
    }

    @Test
    public void laterLaunchShowsUnityInterstitialsEveryRefreshUpToTheFrequency() throws Exception {
        // Unity is enabled with a refresh of 1000 and a frequency of 2.
        laterLaunch(settings(0, 1000, 2));
        shadowOf(Looper.getMainLooper()).idle();
        // The first show comes once the pending tasks run. The second comes after 1000 ms of
        // looper time, and 60 more seconds add none, so 2 is the cap.
        assertEquals(1, splash.unityCounter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, splash.unityCounter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, splash.unityCounter);
    }

    @Test
    public void bannerToggleAddsAndRemovesTheBannerAndLogsErrors() {
        // The test starts with no banner, so the first call loads one and the second removes it.
        Constants.bannerShowing = false;
        splash = Robolectric.setupActivity(SplashActivity.class);
        ViewGroup content = splash.findViewById(android.R.id.content);
        int views = content.getChildCount();

        splash.unityBannerAds();
        // The stub banner is added only after the pending main-looper tasks run; the removal below
        // needs no idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(views + 1, content.getChildCount());
        splash.unityBannerAds();
        assertEquals(views, content.getChildCount());

        splash.onUnityBannerError("no fill");
        assertEquals("no fill", ShadowLog.getLogsForTag("BANNER ERROR").get(0).msg);
    }

    /**
     * Checks that the last request was for WRITE_EXTERNAL_STORAGE alone, answers it and then steps
     * the looper for limitMs. It returns the started intent or null; with 0, null comes back at
     * once, and the first-launch test uses this to answer without waiting.
     */
    private Intent answerPermission(SplashActivity splash, boolean allow, long limitMs) throws InterruptedException {
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (allow) {
            // Granted in the shadow application too, so the activity's later permission checks
            // match the result passed below.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{
                allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return Start.runUntilGameStarts(splash, limitMs, screens::add);
    }

    private Intent laterLaunch(String settings) throws Exception {
        // Sets up a later launch: firstLaunch is false, the permission is held and a game file is
        // present, so only the served ad settings vary.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstLaunch", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Files.write(new File(Constants.PATH).toPath(), new byte[]{1});
        // null removes the adscontrol file, so the settings call finds nothing.
        serve(Constants.BASE_URL + "adscontrol", settings == null ? null : settings.getBytes());
        splash = Robolectric.setupActivity(SplashActivity.class);
        return Start.runUntilGameStarts(splash, 5000, screens::add);
    }

    private static String settings(int admobStatus, int unityRefreshRate, int unityFrequency) {
        // A one-entry JSON list; unityads_status is 1 exactly when unityFrequency is above 0, so
        // settings(0, 1000, 2) enables Unity while settings(1, 0, 0) does not.
        return "[{\"admob_status\": " + admobStatus + ", \"admob_initialdelay\": 30, \"admob_interstitial_id\": \"interstitial-7\","
                + " \"refreshrate_admob\": 60, \"admob_frequency\": 3, \"unityads_status\": " + (unityFrequency > 0 ? 1 : 0) + ","
                + " \"unity_gameid\": \"77\", \"refreshrate_unityads\": " + unityRefreshRate + ", \"unityads_frequency\": " + unityFrequency + "}]";
    }

    private static void assertAdSettings(Intent started, int initialDelay, String adId, int rate, int frequency) {
        // The -1 defaults make a missing extra fail the comparison.
        assertEquals(initialDelay, started.getIntExtra("initialdelay", -1));
        assertEquals(adId, started.getStringExtra("adid"));
        assertEquals(rate, started.getIntExtra("rate", -1));
        assertEquals(frequency, started.getIntExtra("frequency", -1));
    }

    private void assertGameExtractedAndStarted(Intent started) throws Exception {
        File file = new File(Constants.PATH);
        assertEquals(Uri.fromFile(file), started.getData());
        // Comparing byte for byte with the random game content proves that the three parts were
        // joined and extracted whole.
        assertArrayEquals(game, Files.readAllBytes(file.toPath()));
        assertDownloadsDeleted();
    }

    private void assertDownloadsDeleted() throws InterruptedException {
        assertEquals(1, app.getSharedPreferences("downloadreachsp", 0).getInt("downloadreach", 0));
        // Polls every 20 ms for up to 5 s, since the folder may still be in the middle of being
        // deleted when the game start is seen.
        for (long end = System.currentTimeMillis() + 5000; new File(Constants.DOWNLOAD_PATH).exists(); Thread.sleep(20)) {
            assertTrue("downloads folder still there", System.currentTimeMillis() < end);
        }
    }

    /** Serves the given parts of a split archive holding a game file of random bytes at GAME_URL1..3. */
    private void serveParts(int... parts) throws IOException {
        File folder = partsFolder();
        String[] names = {"game.z01", "game.z02", "game.zip"};
        String[] urls = {Constants.GAME_URL1, Constants.GAME_URL2, Constants.GAME_URL3};
        for (int part : parts) {
            // Part n uses index n - 1 of both arrays: 1 is game.z01, 2 is game.z02 and 3 is
            // game.zip.
            serve(urls[part - 1], Files.readAllBytes(new File(folder, names[part - 1]).toPath()));
        }
    }

    private File partsFolder() throws IOException {
        // Built once per test instance, and JUnit makes a new instance for each test.
        if (parts == null) {
            parts = Files.createTempDirectory("parts").toFile();
            game = new byte[150_000];
            // 150,000 bytes from seed 7 are the same on every run and barely compress, so a
            // 65,536-byte split gives two full parts and a shorter last one.
            new Random(7).nextBytes(game);
            // The archived file takes the name of PATH's file, so extraction produces the file the
            // activity looks for.
            File file = new File(parts, new File(Constants.PATH).getName());
            Files.write(file.toPath(), game);
            // true asks for a split archive, whose parts zip4j names game.z01, game.z02 and, last,
            // game.zip.
            new ZipFile(new File(parts, "game.zip")).createSplitZipFile(List.of(file), new ZipParameters(), true, 65536);
        }
        return parts;
    }

    private void serve(String url, byte[] data) throws IOException {
        // Only the path of the URL matters: it becomes a file under served, the folder the server
        // shares.
        File file = new File(served, URI.create(url).getPath());
        file.getParentFile().mkdirs();
        if (data == null) {
            // The file is removed, so that URL has nothing to serve, which lets a test make a
            // download fail.
            file.delete();
        } else {
            Files.write(file.toPath(), data);
        }
    }
}
