package com.downloader;

// Replacement for PRDownloader's listener of the same name (see PRDownloader.java).
public interface OnCancelListener {
    void onCancel();
}
