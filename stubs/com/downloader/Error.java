package com.downloader;

// Replacement for PRDownloader's failure report (see PRDownloader.java): an HTTP error status or an I/O failure.
public class Error {
}
