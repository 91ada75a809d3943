// Stand-in for the fetch2 library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2;

import android.content.Context;

/** Settings of one Fetch instance. */
public class FetchConfiguration {
    final int downloadConcurrentLimit;
    final int autoRetryMaxAttempts;
    final boolean logging;

    private FetchConfiguration(Builder builder) {
        downloadConcurrentLimit = builder.downloadConcurrentLimit;
        autoRetryMaxAttempts = builder.autoRetryMaxAttempts;
        logging = builder.logging;
    }

    /**
     * This stand-in keeps no download records between instances, so the options that act on
     * earlier records (auto start, file exist checks, namespace), on waiting for a network and on
     * pre-sizing files are taken and have nothing to act on.
     */
    public static class Builder {
        private int downloadConcurrentLimit = 1;
        private int autoRetryMaxAttempts = 0;
        private boolean logging = true;

        public Builder(Context context) {
        }

        public Builder enableAutoStart(boolean enabled) {
            return this;
        }

        public Builder enableFileExistChecks(boolean enabled) {
            return this;
        }

        public Builder enableRetryOnNetworkGain(boolean enabled) {
            return this;
        }

        public Builder preAllocateFileOnCreation(boolean enabled) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder enableLogging(boolean enabled) {
            logging = enabled;
            return this;
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            downloadConcurrentLimit = Math.max(1, limit);
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int attempts) {
            autoRetryMaxAttempts = Math.max(0, attempts);
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
