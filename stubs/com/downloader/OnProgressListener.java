package com.downloader;

// Replacement for PRDownloader's listener of the same name (see PRDownloader.java).
public interface OnProgressListener {
    void onProgress(Progress progress);
}
