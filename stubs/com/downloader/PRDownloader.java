package com.downloader;

import android.content.Context;

// Small working replacement for PRDownloader (not served by Maven Central): downloads a URL over HTTP
// into a folder, in the background, reporting to its listeners on the main thread.
public class PRDownloader {
    static PRDownloaderConfig config = PRDownloaderConfig.newBuilder().build();

    /**
     * Context unused; PRDownloader uses it for its optional resume database.
     */
    public static void initialize(Context context, PRDownloaderConfig config) {
        PRDownloader.config = config;
    }

    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName);
    }
}
