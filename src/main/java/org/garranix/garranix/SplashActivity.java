/*
 * Runs the launch sequence and gets the game resources ready before handing off to
 * GarranixActivity. On the very first launch it only checks storage permission and loads. On later
 * launches it first fetches ad settings from a remote service, then loads. Loading either starts
 * GarranixActivity with the local game path and the ad timing extras, or downloads the resources
 * in numbered parts, one after another. The index of the next part is saved in the "downloadreach"
 * preferences, so an interrupted run resumes at that part. After the last part a background task
 * extracts the archive, deletes the download folder, resets the index and starts the game.
 */
package org.garranix.garranix;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.google.gson.Gson;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.services.banners.IUnityBannerListener;
import com.unity3d.services.banners.UnityBanners;
import com.unity3d.services.banners.view.BannerPosition;
import com.unity3d.services.core.misc.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.garranix.garranix.network.RestClient;
import org.garranix.garranix.utils.AdsControlResponse;
import org.garranix.garranix.utils.Constants;
import org.garranix.garranix.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity registers itself as the banner listener in unityBannerAds, so the banner callbacks
 * below serve that path. Its own initialization callbacks stay empty because initializeUnityAds
 * passes myadslistener instead.
 */
public class SplashActivity extends Activity implements IUnityAdsInitializationListener, IUnityBannerListener {

    Context context = this;

    //path where the file will be downloaded
    private static String dirPath;
    /**
     * Folder that receives every downloaded part. It and dirPath are recomputed in each onCreate
     * from Utils.getRootDirPath.
     */
    private static String downloaddirectory;

    //textviews
    TextView textViewProgressOne;
    TextView downloadingMessage;

    //progressbars
    ProgressBar progressBarOne;
    //download identifiers
    int downloadIdOne;

    /**
     * Read once in onCreate. It decides whether ad settings are fetched and whether interstitials
     * are scheduled in LoadGame, and it is forwarded to GarranixActivity as an extra.
     */
    boolean firstLaunch;

    /**
     * editor and sharedPreferences both point at the same "downloadreach" file: writes go through
     * editor and reads through sharedPreferences.
     */
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;

    /**
     * mHandler and runnable are created by UnityInterstitialAdShow, which drives the repeating
     * interstitial loop.
     */
    Handler mHandler;
    Runnable runnable;

    private ScheduledExecutorService scheduler;

    /**
     * Default preferences, used here only for the firstLaunch flag.
     */
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Keeps the display awake so it does not time out during long part downloads and
        // extraction.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        editor = this.getSharedPreferences("downloadreachsp", Context.MODE_PRIVATE).edit();
        sharedPreferences = this.getSharedPreferences("downloadreachsp", Context.MODE_PRIVATE);

        //TextViews
        downloadingMessage = findViewById(R.id.title_loading_textview);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install counts as a first launch.
        firstLaunch = preferences.getBoolean("firstLaunch", true);

        //set root path
        dirPath = Utils.getRootDirPath(getApplicationContext());
        downloaddirectory = Utils.getRootDirPath(getApplicationContext()) + "/downloads";

        //textViews
        textViewProgressOne = findViewById(R.id.textViewProgressOne);

        //Progressbars
        progressBarOne = findViewById(R.id.progressBarOne);

        // The first launch skips the ad settings request, so the admob fields keep their defaults
        // (delay 100, rate 90, frequency 2) when forwarded.
        if (firstLaunch) {
            // If permission is missing, the system dialog is shown and LoadGame runs later from
            // onRequestPermissionsResult.
            if (isStoragePermissionGranted()) {
                LoadGame();
            }
            

            // The flag is cleared whether or not permission was granted, so the next launch always
            // takes the ads branch. This local editor shadows the field of the same name.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("firstLaunch", false);
            editor.apply();
            editor.commit();
        } else {
            // In this branch LoadGame is reached only from the network callbacks, on both success
            // and failure.
            requestForAdsControl();
        }

    }



    /**
     * Either starts the game from Constants.PATH or continues the part download. It is called from
     * onCreate, the permission result and the ad settings callbacks.
     */
    private void LoadGame() {

        // Interstitials are scheduled before the file check, so on later launches they start
        // whether the game opens or a download begins.
        if (!firstLaunch) {
            UnityInterstitialAdShow();
        }

        // The existence of this path is the only test for whether the resources are ready.
        if (new File(Constants.PATH).exists()) {
            //loading game
            Uri uri = Uri.fromFile(new File(Constants.PATH));

            Intent intent = new Intent(context, GarranixActivity.class);
            intent.setData(uri);
            intent.putExtra("org.garranix.garranix.Shortcuts", Constants.PATH);
            // These extras carry the admob values from requestForAdsControl, or the field defaults
            // when that request did not set them.
            intent.putExtra("initialdelay", admobInitialDelay);
            intent.putExtra("adid", admobinterstitialID);
            intent.putExtra("rate", admobrefreshRate);
            intent.putExtra("frequency",admobfrequency);
            intent.putExtra("firstLaunch", firstLaunch);
            startActivity(intent);
            // Finishing removes the splash screen from the back stack, so Back from the game does
            // not return here.
            finish();
        } else {
            downloadwithindex();
        }

    }

    /**
     * Starts a shell "rm -r" process on the download folder and does not wait for it; an
     * IOException from starting it is ignored. The stored part index is then reset.
     */
    private void deleteDirectory() {

        if (new File(Constants.DOWNLOAD_PATH).exists()) {
            String cmd = "rm -r " + Constants.DOWNLOAD_PATH;
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(cmd);
            } catch (IOException e) {
            }
        }

        // reset the download index to the first part
        editor.putInt("downloadreach", 1);
        editor.apply();
        editor.commit();

    }

    /**
     * Each call starts a new AsyncTask for one part. Its background step only posts the setup to
     * the UI thread, and PRDownloader does the transfer itself.
     */
    public void downloadGameWithProgress(String downloadurl, String filename) {
        //execute this when the downloader must be fired
        final DownloadResourcesInBackground downloadTaskOne = new DownloadResourcesInBackground(downloadurl, filename);
        downloadTaskOne.execute();
    }

    /**
     * Maps the stored index to its URL and name pair. Any value other than 1, 2 or 3, such as one
     * past the last part, matches no case and starts nothing.
     */
    private void downloadwithindex() {

        Log.e("downloadreach", String.valueOf(sharedPreferences.getInt("downloadreach", 1)));

        switch (sharedPreferences.getInt("downloadreach", 1)) {

            case 1:
                downloadGameWithProgress(Constants.GAME_URL1, Constants.GAME_NAME1);
                break;

            case 2:
                downloadGameWithProgress(Constants.GAME_URL2, Constants.GAME_NAME2);
                break;

            case 3:
                downloadGameWithProgress(Constants.GAME_URL3, Constants.GAME_NAME3);
                break;

        }

    }


    /**
     * Below API 23 (M) the permission is granted at install time, so this returns true at once.
     * Otherwise it requests the permission and returns false, and the flow continues only through
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_CODE);
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage request.
     */
    int STORAGE_PERMISSION_CODE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result array (cancelled dialog) or a denial leaves the splash screen as it
            // is, with no new request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LoadGame();
            }
        }
    }

    @Override
    protected void onStop() {
        if (scheduler != null) {
            super.onStop();
            // shutdownNow interrupts running tasks and drops queued ones; setting the field to
            // null keeps a later onStop from shutting it down twice.
            scheduler.shutdownNow();
            scheduler = null;
        } else super.onStop();
    }

    /**
     * Counts the interstitials shown so far; DisplayInterstitialAd stops once it reaches
     * unityfrequency.
     */
    int unityCounter = 0;

    /**
     * Downloads one part into downloaddirectory, then either chains the next part or starts
     * extraction once every part is done.
     */
    private class DownloadResourcesInBackground extends AsyncTask<Void, String, String> {

        String downloadurl;
        String filename;

        public DownloadResourcesInBackground(String downloadurl, String filename) {
            this.downloadurl = downloadurl;
            this.filename = filename;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The whole setup is posted to the UI thread because the listeners touch views
            // directly, so doInBackground returns almost at once.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // PRDownloader is initialised again for every part. With its database enabled,
                    // the library keeps the state of partial downloads so the same URL, folder and
                    // name can resume.
                    PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                            .setReadTimeout(30_000)
                            .setConnectTimeout(30_000)
                            .setDatabaseEnabled(true)
                            .build();
                    PRDownloader.initialize(getApplicationContext(), config);

                    // Stays indeterminate until the first progress or start callback switches it
                    // to percent mode.
                    progressBarOne.setIndeterminate(true);
                    progressBarOne.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                    //Assign download id to start downloading
                    downloadIdOne = PRDownloader.download(downloadurl, downloaddirectory, filename)
                            .build()
                            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                @Override
                                public void onStartOrResume() {
                                    Log.e("DIRECTORYPATH", downloaddirectory);
                                    progressBarOne.setIndeterminate(false);
                                }
                            })
                            .setOnPauseListener(new OnPauseListener() {
                                @Override
                                public void onPause() {

                                }
                            })
                            .setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                    progressBarOne.setProgress(0);
                                    textViewProgressOne.setText("");
                                    // downloadIdOne is reset on cancel and error; apart from that
                                    // it is only stored.
                                    downloadIdOne = 0;
                                    progressBarOne.setIndeterminate(false);
                                }
                            })
                            .setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onProgress(com.downloader.Progress progress) {
                                    // The label uses the stored index, e.g. "Downloading resources
                                    // 2/3" while part 2 of 3 is running.
                                    downloadingMessage.setText("Downloading resources " + String.valueOf(sharedPreferences.getInt("downloadreach", 1)) + "/" + String.valueOf(Constants.NUMBER_OF_PARTS));
                                    // Multiplying before dividing keeps integer precision:
                                    // 25,000,000 of 100,000,000 bytes gives 2,500,000,000 /
                                    // 100,000,000 = 25. Long arithmetic keeps the product from
                                    // overflowing.
                                    long progressPercent = progress.currentBytes * 100 / progress.totalBytes;
                                    progressBarOne.setProgress((int) progressPercent);
                                    textViewProgressOne.setText(Utils.getProgressDisplayLine(progress.currentBytes, progress.totalBytes));
                                    progressBarOne.setIndeterminate(false);
                                }
                            })
                            .start(new OnDownloadListener() {
                                @Override
                                public void onDownloadComplete() {

                                    // The index moves from n to n+1 only after part n completes,
                                    // so a crash mid-part restarts that same part on the next
                                    // launch.
                                    editor.putInt("downloadreach", sharedPreferences.getInt("downloadreach", 1) + 1);
                                    editor.apply();
                                    editor.commit();

                                    Log.e("downloadreach", String.valueOf(sharedPreferences.getInt("downloadreach", 1)));
                                    // Reaching NUMBER_OF_PARTS + 1 means every part is on disk.
                                    // Otherwise downloadwithindex starts the next part with a new
                                    // task.
                                    if (sharedPreferences.getInt("downloadreach", 1) == Constants.NUMBER_OF_PARTS + 1) {
                                        //start extracting resources
                                        downloadingMessage.setText("Extracting Resources...");
                                        new ExtractFilesInBackground().execute("");
                                    } else {
                                        downloadwithindex();
                                    }

                                }

                                @Override
                                public void onError(com.downloader.Error error) {
                                    textViewProgressOne.setText("");
                                    progressBarOne.setProgress(0);
                                    downloadIdOne = 0;
                                    progressBarOne.setIndeterminate(false);
                                    downloadwithindex();
                                }
                            });
                }
            });

            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Unpacks Constants.EXTRACTION_PATH into Constants.DESTINATION_PATH off the UI thread. The
     * returned string tells onPostExecute whether it succeeded.
     */
    private class ExtractFilesInBackground extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {

            // doInBackground runs on a worker thread, so the view updates are posted to the UI
            // thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    downloadingMessage.setText("");
                    textViewProgressOne.setText("Extracting resources...");
                    progressBarOne.setIndeterminate(true);
                    progressBarOne.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                }
            });
            try {
                ZipFile zipFile = new ZipFile(Constants.EXTRACTION_PATH);
                zipFile.extractAll(Constants.DESTINATION_PATH);
            } catch (ZipException e) {
                e.printStackTrace();
                // This message becomes the text shown under the progress bar in onPostExecute.
                return "Extraction failed: " + e.getMessage();
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {

            // The exact string "Executed" is the success marker returned by doInBackground.
            if (result.equals("Executed")) {
                // Loading game

                Uri uri = Uri.fromFile(new File(Constants.PATH));

                // The download folder is removed and the index reset before the game starts. If
                // the game file later disappears, LoadGame downloads again from part 1.
                deleteDirectory();

                Intent intent = new Intent(context, GarranixActivity.class);
                intent.setData(uri);
                intent.putExtra("org.garranix.garranix.Shortcuts", Constants.PATH);
                intent.putExtra("initialdelay", admobInitialDelay);
                intent.putExtra("adid", admobinterstitialID);
                intent.putExtra("rate", admobrefreshRate);
                intent.putExtra("frequency",admobfrequency);
                intent.putExtra("firstLaunch", firstLaunch);
                startActivity(intent);
                finish();
            } else {
                // the parts are downloaded again on the next launch
                deleteDirectory();
                progressBarOne.setIndeterminate(false);
                textViewProgressOne.setText(result);
            }
        }

    }

    /**
     * These defaults hold until requestForAdsControl overwrites them for each network the server
     * enables. The admob values are only forwarded as extras, while the unity values drive the
     * interstitial loop here.
     */
    String admobinterstitialID = "null";
    String unitygameId = "YOUR_UNITY_GAME_ID";
    int admobrefreshRate = 90;
    /**
     * Used as the postDelayed delay in milliseconds, so 150000 spaces interstitials 150 seconds
     * apart.
     */
    int unityrefreshRate = 150000;
    int admobfrequency = 2;
    int unityfrequency = 20;
    int admobInitialDelay = 100;

    /**
     * Initialises Unity Ads with the current unitygameId and the Constants.isTest flag. The
     * listener then loads the interstitial placement.
     */
    private void initializeUnityAds() {
        UnityAds.initialize(getApplicationContext(), unitygameId, Constants.isTest, myadslistener);
    }

    IUnityAdsInitializationListener myadslistener = new IUnityAdsInitializationListener() {
        @Override
        public void onInitializationComplete() {
            // Loads the interstitial once the SDK is ready, so a later show call has an ad
            // available.
            UnityAds.load(Constants.interstitialPlacementID, loadlistener);
        }

        @Override
        public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {

        }

    };

    IUnityAdsLoadListener loadlistener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {

        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

        }
    };

    /**
     * Toggles the banner through the shared Constants.bannerShowing flag: it destroys a showing
     * banner, or loads one at the top center with this activity as its listener.
     */
    public void unityBannerAds() {
        if (Constants.bannerShowing) {
            UnityBanners.destroy();
            Constants.bannerShowing = false;
        } else {
            Constants.bannerShowing = true;
            UnityBanners.setBannerPosition(BannerPosition.TOP_CENTER);
            UnityBanners.setBannerListener(this);
            UnityBanners.loadBanner(this, Constants.bannerPlacementID);

        }
    }

    /**
     * The runnable is posted at once, so the first ad is attempted immediately. Each run
     * reschedules itself until unityCounter reaches unityfrequency. With the defaults that is 20
     * attempts, 150 seconds apart.
     */
    private void UnityInterstitialAdShow() {
        mHandler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                DisplayInterstitialAd();
                if (unityCounter < unityfrequency) mHandler.postDelayed(this, unityrefreshRate);
            }
        };
        mHandler.post(runnable);

    }

    public void DisplayInterstitialAd() {
        // Repeats the cap check so that direct calls also respect unityfrequency.
        if (unityCounter < unityfrequency) {
            unityCounter++;
            UnityAds.show(this, Constants.interstitialPlacementID, showListener);
        }
    }

    IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

        }

        @Override
        public void onUnityAdsShowStart(String placementId) {

        }

        @Override
        public void onUnityAdsShowClick(String placementId) {

        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            // After each completed show the SDK is initialised again. Its listener then loads the
            // next interstitial, ready for the next tick of the loop.
            initializeUnityAds();
        }
    };

    @Override
    public void onInitializationComplete() {

    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError, String s) {

    }

    /**
     * The banner view is added to the content only when it has no parent, because adding a view
     * that already has a parent throws an IllegalStateException.
     */
    @Override
    public void onUnityBannerLoaded(String placementId, View view) {
        Utilities.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() == null) addContentView(view, view.getLayoutParams());
            }
        });
    }

    @Override
    public void onUnityBannerUnloaded(String s) {

    }

    @Override
    public void onUnityBannerShow(String s) {

    }

    @Override
    public void onUnityBannerClick(String s) {

    }

    @Override
    public void onUnityBannerHide(String s) {

    }

    @Override
    public void onUnityBannerError(String s) {
        Log.e("BANNER ERROR", s);
    }

    /**
     * Fetches the ad settings list for Constants.app_id and uses only its first element. Every
     * path, including failure, ends by continuing to LoadGame once permission is granted.
     */
    public void requestForAdsControl() {

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading");
        progressDialog.setCancelable(false);

        RestClient.getInstance().getApiServices().
                requestForAdsControl(Constants.app_id).
                enqueue(new Callback<List<AdsControlResponse>>() {
                    @Override
                    public void onResponse(Call<List<AdsControlResponse>> call, Response<List<AdsControlResponse>> response) {
                        if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                            Log.e("responseAd", new Gson().toJson(response.body()));

                            // A status of 1 copies the server's admob values; any other status
                            // keeps the defaults but lowers the initial delay to 10.
                            if ((response.body().get(0).getAdmobStatus()).equals(1)) {
                                Log.e("initialdelay", "Splash " + response.body().get(0).getAdmobInitialdelay());
                                admobInitialDelay = response.body().get(0).getAdmobInitialdelay();
                                admobinterstitialID = response.body().get(0).getAdmobInterstitialId();
                                admobrefreshRate = response.body().get(0).getRefreshrateAdmob();
                                admobfrequency=response.body().get(0).getAdmobFrequency();
                                // LoadGame runs before the Unity fields are updated below. The
                                // interstitial runnable it posts runs only after this callback
                                // returns, when those fields already hold the server values.
                                if (isStoragePermissionGranted()) {
                                    LoadGame();
                                }
                            } else {
                                admobInitialDelay = 10;
                                if (isStoragePermissionGranted()) {
                                    LoadGame();
                                }
                            }
                            // With the Unity status at 1, the server's game ID, refresh rate and
                            // frequency replace the defaults before the SDK is initialised.
                            if ((response.body().get(0).getUnityadsStatus()).equals(1)) {
                                unitygameId = response.body().get(0).getUnityGameid();
                                unityrefreshRate = response.body().get(0).getRefreshrateUnityads();
                                unityfrequency = response.body().get(0).getUnityadsFrequency();
                                initializeUnityAds();
                            }


                        } else {

                            // An unsuccessful, empty or null response still continues loading,
                            // with every ad field at its default.
                            if (isStoragePermissionGranted()) {
                                LoadGame();
                            }


                        }
                    }

                    @Override
                    public void onFailure(Call<List<AdsControlResponse>> call, Throwable t) {
                        // A network failure also goes on to LoadGame, with default ad settings.
                        progressDialog.dismiss();
                        if (isStoragePermissionGranted()) {
                            LoadGame();
                        }
                    }
                });
    }

}
