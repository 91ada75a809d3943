// Stand-in for the fetch2 library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2;

/** The state of one enqueued request, updated by the worker thread. */
public class Download {
    final Request request;
    volatile Status status = Status.QUEUED;
    volatile long downloaded = 0;
    volatile long total = -1;
    volatile boolean stopped = false;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getUrl() {
        return request.getUrl();
    }

    public String getFile() {
        return request.getFile();
    }

    public Status getStatus() {
        return status;
    }

    /** Percent done, 0 while the size is unknown. */
    public int getProgress() {
        if (status == Status.COMPLETED) return 100;
        return total > 0 ? (int) (downloaded * 100 / total) : 0;
    }
}
