/*
 * Downloads a fresh database file into the app's external cache directory using the Fetch download
 * library. onCreate configures a Fetch instance that runs one download at a time with automatic
 * retries, then registers a listener. It deletes any previous database.db in the cache and
 * enqueues a request whose URL carries the user id, device id and a database version. When the
 * download finishes, the listener moves the file to database.db and stops the service; on error it
 * only stops it. onDestroy unregisters the listener and closes Fetch, and binding returns null.
 */
package com.torrarix.legendr.network

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder

import androidx.preference.PreferenceManager

import com.torrarix.legendr.DeviceUtils
import com.torrarix.legendr.logger
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock

import java.io.File

class UpdateService : Service() {
    val LOG by logger()

    private var mFetch: Fetch? = null
    private var mFetchListener: FetchListener? = null
    private var mUrl = "https://cloud.tourapp.example/API/download_database"

    override fun onCreate() {
        LOG.info("onCreate")
        super.onCreate()

        // Auto-start makes the enqueued request begin at once, the concurrency limit of 1 keeps
        // downloads sequential, failed attempts retry up to twice, and downloads resume when the
        // network returns.
        val fetchConfiguration = FetchConfiguration.Builder(this)
            .enableAutoStart(true)
            .enableFileExistChecks(true)
            .setDownloadConcurrentLimit(1)
            .preAllocateFileOnCreation(false)
            .setAutoRetryMaxAttempts(2)
            .enableRetryOnNetworkGain(true)
            .build()
        mFetch = Fetch.Impl.getInstance(fetchConfiguration)
        // Only onCompleted and onError act; every other callback is intentionally empty.
        mFetchListener = object : FetchListener {
            override fun onAdded(download: Download) {
            }

            override fun onQueued(download: Download, waitingNetwork: Boolean) {
            }

            override fun onWaitingNetwork(download: Download) {
            }

            override fun onCompleted(download: Download) {
                LOG.info("download completed for file " + download.file)
                // Without a cache directory the file stays where Fetch wrote it, and this callback
                // does not stop the service.
                if (externalCacheDir == null) {
                    LOG.warning("getExternalCacheDir failed. Maybe you're on an emulator or permissions are missing")
                    return
                }
                val path = externalCacheDir?.absolutePath + "/database.db"
                val file = File(download.file)
                file.renameTo(File(path))
                // stopSelf ends the service, which leads to onDestroy releasing Fetch.
                stopSelf()
            }

            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                stopSelf()
            }

            override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {
            }

            override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
            }

            override fun onProgress(download: Download, etaInMilliseconds: Long, downloadedBytesPerSecond: Long) {
            }

            override fun onPaused(download: Download) {
            }

            override fun onCancelled(download: Download) {
            }

            override fun onRemoved(download: Download) {
            }

            override fun onDeleted(download: Download) {
            }
        }
        mFetch?.addListener(mFetchListener!!)
        if ("tourapp" == "partnerco")
            mUrl = "https://partnerco.tourapp.example/API/download_database"
        // With no external cache directory there is no destination path, so nothing is deleted or
        // enqueued.
        if (externalCacheDir == null) {
            LOG.warning("getExternalCacheDir failed. Maybe you're on an emulator or permissions are missing")
            return
        }
        // The same path is both the file removed below and the download destination given to the
        // request.
        var path = externalCacheDir?.absolutePath + "/database.db"
        // get rid of the already downloaded DB
        File(path).delete()

        // download the new one
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // The base URL passes through BackOffice.url before the query parameters are appended;
        // device_id falls back to an empty string when it is absent from the default preferences.
        val url = Uri.parse(BackOffice.url(mUrl))
            .buildUpon()
            .appendQueryParameter("user_id", DeviceUtils.getUserId(this))
            .appendQueryParameter("device_id", prefs.getString("device_id", ""))
            .appendQueryParameter("database_version", "16")
            .build().toString()
        val request = Request(url, path)
        // No enqueue callbacks are given, so the outcome is only seen through the registered
        // listener.
        mFetch?.enqueue(request, null, null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LOG.info("onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        LOG.info("onBind")
        return null
    }

    override fun onDestroy() {
        LOG.info("onDestroy")
        // The listener is removed before close so that no further callbacks reach a service being
        // destroyed.
        if (mFetch != null && mFetchListener != null)
            mFetch?.removeListener(mFetchListener!!)
        mFetch?.close()
        mFetch = null
        mFetchListener = null
        super.onDestroy()
    }
}
