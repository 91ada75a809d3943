// Stand-in for the fetch2 library (not served by any registry): written from the app's calls.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

/** A FetchListener whose events do nothing until overridden. */
public abstract class AbstractFetchListener implements FetchListener {
    @Override public void onAdded(Download download) {}
    @Override public void onQueued(Download download, boolean waitingOnNetwork) {}
    @Override public void onWaitingNetwork(Download download) {}
    @Override public void onCompleted(Download download) {}
    @Override public void onError(Download download, Error error, Throwable throwable) {}
    @Override public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {}
    @Override public void onStarted(Download download, List<? extends DownloadBlock> downloadBlocks, int totalBlocks) {}
    @Override public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {}
    @Override public void onPaused(Download download) {}
    @Override public void onCancelled(Download download) {}
    @Override public void onRemoved(Download download) {}
    @Override public void onDeleted(Download download) {}
}
