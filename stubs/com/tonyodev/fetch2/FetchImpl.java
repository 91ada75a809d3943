// Stand-in for the fetch2 library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Fetches each request with HttpURLConnection on a pool of worker threads. */
final class FetchImpl implements Fetch {
    private static final int TIMEOUT_MS = 20_000;
    private static final long PROGRESS_INTERVAL_MS = 500;

    private final FetchConfiguration configuration;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private volatile boolean closed = false;

    FetchImpl(FetchConfiguration configuration) {
        this.configuration = configuration;
        executor = Executors.newFixedThreadPool(configuration.downloadConcurrentLimit, runnable -> {
            Thread thread = new Thread(runnable, "fetch-worker");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public void enqueue(Request request, Func<Request> func, Func<Error> func2) {
        // Once close() has run, a request is refused by posting UNKNOWN to func2, unlike fetch2,
        // which throws a FetchException when a closed instance is used.
        if (closed) {
            if (func2 != null) mainHandler.post(() -> func2.call(Error.UNKNOWN));
            return;
        }
        Download download = new Download(request);
        Download replaced;
        synchronized (downloads) {
            replaced = downloads.put(request.getId(), download);
        }
        if (replaced != null) {
            replaced.stopped = true;
            replaced.status = Status.REMOVED;
        }
        if (func != null) mainHandler.post(() -> func.call(request));
        dispatch(listener -> listener.onAdded(download));
        dispatch(listener -> listener.onQueued(download, false));
        executor.execute(() -> run(download));
    }

    @Override
    public void addListener(FetchListener listener) {
        if (!closed && !listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public void removeListener(FetchListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void cancelGroup(int id) {
        for (Download download : inGroup(id, false)) {
            if (download.status != Status.QUEUED && download.status != Status.DOWNLOADING) continue;
            download.stopped = true;
            download.status = Status.CANCELLED;
            dispatch(listener -> listener.onCancelled(download));
        }
    }

    @Override
    public void removeGroup(int id) {
        for (Download download : inGroup(id, true)) {
            download.stopped = true;
            download.status = Status.REMOVED;
            dispatch(listener -> listener.onRemoved(download));
        }
    }

    @Override
    public void getDownloadsInGroup(int groupId, Func<List<Download>> func) {
        List<Download> result = inGroup(groupId, false);
        mainHandler.post(() -> func.call(result));
    }

    @Override
    public void close() {
        closed = true;
        synchronized (downloads) {
            for (Download download : downloads.values()) download.stopped = true;
            downloads.clear();
        }
        listeners.clear();
        executor.shutdownNow();
    }

    private List<Download> inGroup(int groupId, boolean remove) {
        List<Download> result = new ArrayList<>();
        synchronized (downloads) {
            Iterator<Download> iterator = downloads.values().iterator();
            while (iterator.hasNext()) {
                Download download = iterator.next();
                if (download.request.getGroupId() != groupId) continue;
                result.add(download);
                if (remove) iterator.remove();
            }
        }
        return result;
    }

    /** Calls the listeners registered when the event is handled, on the main thread. */
    private void dispatch(Func<FetchListener> event) {
        mainHandler.post(() -> {
            for (FetchListener listener : listeners) event.call(listener);
        });
    }

    private void run(Download download) {
        Request request = download.request;
        int retries = request.getAutoRetryMaxAttempts() >= 0
                ? request.getAutoRetryMaxAttempts() : configuration.autoRetryMaxAttempts;
        for (int attempt = 0; ; attempt++) {
            Error error;
            Throwable throwable = null;
            try {
                error = transfer(download);
            } catch (SocketTimeoutException e) {
                error = Error.CONNECTION_TIMED_OUT;
                throwable = e;
            } catch (IOException e) {
                error = Error.UNKNOWN;
                throwable = e;
            }
            if (download.stopped) return;
            if (error == null) {
                download.status = Status.COMPLETED;
                dispatch(listener -> listener.onCompleted(download));
                return;
            }
            if (configuration.logging) Log.d("Fetch", error + " on " + request.getUrl(), throwable);
            if (attempt >= retries) {
                download.status = Status.FAILED;
                Error failure = error;
                Throwable cause = throwable;
                dispatch(listener -> listener.onError(download, failure, cause));
                return;
            }
        }
    }

    /** Writes the URL's body to the request's file; returns null once done, else the error. */
    private Error transfer(Download download) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(download.getUrl()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                Error.REQUEST_NOT_SUCCESSFUL.setHttpResponse(new Downloader.Response(code));
                return Error.REQUEST_NOT_SUCCESSFUL;
            }
            File file = new File(download.getFile()).getAbsoluteFile();
            File folder = file.getParentFile();
            if (folder != null) folder.mkdirs();
            download.total = connection.getContentLengthLong();
            download.downloaded = 0;
            if (folder != null && download.total > folder.getUsableSpace()) return Error.NO_STORAGE_SPACE;
            download.status = Status.DOWNLOADING;
            dispatch(listener -> listener.onStarted(download, Collections.emptyList(), 1));
            long start = System.currentTimeMillis();
            long lastReport = start;
            // Each attempt, retries included, opens the file anew and writes it from its first
            // byte with no Range request, unlike fetch2, which can resume a partly downloaded
            // file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (download.stopped) return Error.UNKNOWN;
                    out.write(buffer, 0, count);
                    download.downloaded += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        long speed = download.downloaded * 1000 / Math.max(1, now - start);
                        long eta = download.total > 0 && speed > 0
                                ? (download.total - download.downloaded) * 1000 / speed : -1;
                        dispatch(listener -> listener.onProgress(download, eta, speed));
                    }
                }
            }
            return null;
        } finally {
            connection.disconnect();
        }
    }
}
