package com.downloader;

// Replacement for PRDownloader's listener of the same name (see PRDownloader.java).
public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
