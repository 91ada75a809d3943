/*
 * Reacts to Fetch download events for a TourActivity. A completed file is moved out of its
 * temporary path, unzipped into the activity's data directory if it is a zip, and the download UI
 * is refreshed, as on every progress tick. Errors show a Snackbar, and not-found or timeout errors
 * retry the same file name on the next available CDN. Failures are counted per name in mFailures,
 * shared by all downloads this listener handles.
 */
package com.torrarix.legendr

import android.content.Intent
import android.os.Environment
import android.view.View
import com.google.android.material.snackbar.Snackbar
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2core.DownloadBlock
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The view is only the Snackbar anchor and is dereferenced with !!, so it must be non-null
 * whenever a Snackbar-showing error arrives.
 */
class DownloadFetchListener(private val activity: TourActivity, private val view: View?): FetchListener {

    // Failed attempts of each file name, across the CDNs
    private val mFailures = ConcurrentHashMap<String, Int>()

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
    }

    override fun onWaitingNetwork(download: Download) {
    }

    override fun onCompleted(download: Download) {
        // The zip is then read at this path with "/tmp/" replaced by "/", e.g. /data/t/tmp/a.zip
        // becomes /data/t/a.zip, where the move is expected to have put it.
        MediaHelper.moveFileToDestinationFolder(download.file)
        if (download.file.endsWith(".zip")) {
            val file = File(download.file.replace("/tmp/", "/"))
            // File.length() is 0 for an empty or missing file, so neither is unzipped.
            if (file.length() != 0L) {
                // The target folder is mDataDirectory joined directly, with no separator added, to
                // the name with ".zip" turned into "/", so a.zip unzips into mDataDirectory +
                // "a/".
                file.unzip(File(activity.mDataDirectory + file.name.replace(".zip", "/")))
            }
        }
        activity.RefreshDownloadUI()
    }

    override fun onError(download: Download, error: Error, throwable: Throwable?) {
        activity.LOG.info("Error occurred $error with the file ${download.file}")
        when(error) {
            Error.NO_STORAGE_SPACE -> {
                // View changes must run on the UI thread; this restores the action button, hides
                // the progress layout and cancels the download before warning.
                activity.runOnUiThread {
                    activity.findViewById<View>(R.id.button_action).visibility = View.VISIBLE
                    activity.findViewById<View>(R.id.button_action_layout).visibility = View.VISIBLE
                    activity.findViewById<View>(R.id.download_progress_layout).visibility = View.GONE
                    activity.CancelDownload()

                    val freeMemoryLeft = DeviceUtils.getFreeMemory(Environment.getDataDirectory())
                    activity.showLowMemoryWarning(freeMemoryLeft)

                    Snackbar.make(view!!, "Il ne vous reste pas assez d'espace: ${freeMemoryLeft}MB", Snackbar.LENGTH_INDEFINITE)
                        .setAction("libérer de l’espace") {
                            activity.startActivity(Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                        }
                        .show()
                }
            }
            Error.REQUEST_NOT_SUCCESSFUL -> {
                // The name is the text after the last '/', e.g. /x/tmp/b.mp3 gives b.mp3; this
                // name, not the full path, drives retries and failure counts.
                val downloadFileName = download.file.substring(download.file.lastIndexOf("/") + 1)
                Snackbar.make(view!!, "${activity.getString(R.string.error_occurred)} : file not found - $downloadFileName", Snackbar.LENGTH_SHORT).show()


                // CDNs are listed in retry order: the local CDN first when available, then each
                // destination slot 0 to 2 whose flag is set, e.g. [local, cdn0, cdn2] when slot 1
                // is off.
                val cdnList = ArrayList<String>()
                if (activity.mLocalCDNAvailable) {
                    cdnList.add(activity.mTour?.local_cdn ?: "")
                }
                // Both lists are read at indices 0 to 2, and an available slot's URL must be
                // non-null because of !!.
                for (i in 0..2) {
                    if (activity.mCDNAvailability[i]) {
                        cdnList.add(activity.mDestination!!.cdnList[i]!!)
                    }
                }
                // With no match, nothing is retried.
                if (cdnList.size > 0) {
                    for (i in 0..cdnList.size-1) {
                        // The first listed CDN whose text occurs in the url counts as the one that
                        // failed; its index lets the retry move to the next entry.
                        if (download.url.contains(cdnList[i])) {
                            retryOnNextCdn(download, downloadFileName, cdnList, i)
                            break
                        }
                    }
                }
            }
            Error.CONNECTION_TIMED_OUT -> {
                val downloadFileName = download.file.substring(download.file.lastIndexOf("/") + 1)
                Snackbar.make(view!!, "${activity.getString(R.string.error_occurred)} : verifiez la vitesse de votre connexion ", Snackbar.LENGTH_LONG).show()

                // DELETE FILE IF EXIST
                val file = File(download.file)
                if (file.exists()) {
                    file.delete()
                }

                val cdnList = ArrayList<String>()
                if (activity.mLocalCDNAvailable) {
                    cdnList.add(activity.mTour?.local_cdn ?: "")
                }
                for (i in 0..2) {
                    if (activity.mCDNAvailability[i]) {
                        cdnList.add(activity.mDestination!!.cdnList[i]!!)
                    }
                }
                if (cdnList.size > 0) {
                    var cdnMatched = false
                    for (i in 0..cdnList.size-1) {
                        if (download.url.contains(cdnList[i])) {
                            cdnMatched = true
                            retryOnNextCdn(download, downloadFileName, cdnList, i)
                            break
                        }
                    }
                    // Unlike the not-found case, a timeout with no matching CDN, or with no CDN at
                    // all, is reported to the activity as an error.
                    if (!cdnMatched) {
                        activity.handleFileDownloadError(download.file)
                    }
                } else {
                    activity.handleFileDownloadError(download.file)
                }
            }
            else -> {
                // Every other Fetch error is reported straight away, with no CDN retry.
                activity.handleFileDownloadError(download.file)
            }
        }
    }

    /**
     * The retry goes to the CDN after cdnList[i], the one found in the failed url, wrapping round,
     * until the file has failed once on each CDN; then it counts as a download error. With three
     * entries, a failure on the third goes back to the first.
     */
    private fun retryOnNextCdn(download: Download, downloadFileName: String, cdnList: List<String>, i: Int) {
        // merge stores 1 for a new name or adds 1 to its count and returns the new total, so with
        // three CDNs counts 1 and 2 retry and 3 gives up.
        if (mFailures.merge(downloadFileName, 1) { a, b -> a + b }!! < cdnList.size)
            activity.downloadFile(cdnList[(i+1) % cdnList.size], downloadFileName)
        else activity.handleFileDownloadError(download.file)
    }

    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
        activity.RefreshDownloadUI()
    }

    /**
     * Pause, cancel, remove and delete are only logged; they do not refresh the download UI.
     */
    override fun onPaused(download: Download) {
        activity.LOG.info("onPaused : ${download.file} from ${download.url}")
    }

    override fun onResumed(download: Download) {
    }

    override fun onCancelled(download: Download) {
        activity.LOG.info("onCancelled : ${download.file} from ${download.url}")
    }

    override fun onRemoved(download: Download) {
        activity.LOG.info("onRemoved : ${download.file} from ${download.url}")
    }

    override fun onDeleted(download: Download) {
        activity.LOG.info("onDeleted : ${download.file} from ${download.url}")
    }

    override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {
    }

    override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {
        activity.LOG.info("onStarted")
    }

    override fun onAdded(download: Download) {
    }
}
