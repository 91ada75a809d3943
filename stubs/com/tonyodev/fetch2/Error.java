// Stand-in for the fetch2 library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Downloader;

/** Why a download failed. */
public enum Error {
    UNKNOWN(-1),
    REQUEST_NOT_SUCCESSFUL(1),
    NO_STORAGE_SPACE(2),
    CONNECTION_TIMED_OUT(3);

    private final int value;
    // Set on the constant when the server answered with a non-2xx code (the last such answer).
    private volatile Downloader.Response httpResponse;

    Error(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public Downloader.Response getHttpResponse() {
        return httpResponse;
    }

    void setHttpResponse(Downloader.Response httpResponse) {
        this.httpResponse = httpResponse;
    }
}
