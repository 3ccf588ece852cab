package com.downloader;

// Replacement for PRDownloader's settings (see PRDownloader.java).
public class PRDownloaderConfig {
    /**
     * Unset timeouts stay 0, no limit for HttpURLConnection, unlike PRDownloader's 20-second
     * defaults.
     */
    int readTimeout;
    int connectTimeout;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final PRDownloaderConfig config = new PRDownloaderConfig();

        public Builder setReadTimeout(int readTimeout) {
            config.readTimeout = readTimeout;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            config.connectTimeout = connectTimeout;
            return this;
        }

        // this replacement keeps no database of downloads to resume
        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            return this;
        }

        public PRDownloaderConfig build() {
            return config;
        }
    }
}
