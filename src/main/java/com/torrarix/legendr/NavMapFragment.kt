/*
 * Shows the map image for the active navigation step in a zoomable view. The image lives at <app
 * dir>/<destination_id>/<map_path>. If it is already there, it is loaded at once. Otherwise a
 * background thread downloads it from the destination's cdn_1 base and writes it to that path as
 * WEBP at quality 60. It then posts the view set-up back through mHandler. onDestroy clears
 * mHandler's queue so a pending set-up does not run after the fragment is gone.
 */
package com.torrarix.legendr

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class NavMapFragment : Fragment() {

    val LOG by logger()

    private var mRunnable: Runnable? = null
    /**
     * Handler() binds to the looper of the thread that builds the fragment, and that is the thread
     * the posted map set-up runs on.
     */
    private var mHandler: Handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.nav_map, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navActivity = activity as NavActivity?

        if (!isAdded || navActivity == null) {
            LOG.warning("fragment not attached to activity. exiting.")
            return
        }


        navActivity.setTitle(getString(R.string.menu_nav_map))

        val activeTour = navActivity.getActiveTour()
        val activeNav = navActivity.getActiveNav()
        // No map is shown unless a tour, a nav step and a map path are all present.
        if (activeTour != null && activeNav != null && activeNav.map_path != null) {
            // The destination row supplies the CDN base URL. When the tour has no destination_id,
            // 0 is used.
            val destination = navActivity.getTourDatabase().destinationDao().getById(activeTour.destination_id?: 0)

            // Check the destination file exists
            val mediaFile = MediaHelper.getAppDirectory(navActivity).toString() + "/" + activeTour.destination_id + "/" + activeNav.map_path
            val mediaExists = File(mediaFile).exists()

            if (!mediaExists){
                mRunnable = Runnable {
                    try {
                        val bm: Bitmap

                        try {
                            val destinationUri = Uri.parse(destination!!.cdn_1 + activeNav.map_path)

                            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

                            val conn = URL(destinationUri.toString()).openConnection() as HttpURLConnection
                            conn.doInput = true
                            conn.connect()

                            val iStream = conn.inputStream
                            bm = BitmapFactory.decodeStream(iStream)
                            val fOut = FileOutputStream(mediaFile)

                            // Re-encoding to the local path means later openings find the file and
                            // skip the download.
                            bm.compress(Bitmap.CompressFormat.WEBP, 60, fOut)

                            iStream.close()
                            fOut.close()

                        } catch (e: IOException) {
                            // download failed; still try to show the local file
                        }

                        // Init map, back on the main thread
                        mHandler.post {
                            val map = view.findViewById<SubsamplingScaleImageView>(R.id.nav_map)
                            map.setImage(ImageSource.uri(mediaFile))
                            // Center-crop as the minimum scale makes the map fill the view at its
                            // lowest zoom.
                            map.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
                        }
                    } catch (e: Exception) {
                        // Other failures, such as the NullPointerException when no destination row
                        // exists, are only printed, and the map stays empty.
                        e.printStackTrace()
                    }
                }

                // The download runs on its own thread; onDestroy drops the map set-up it posts
                // back if that is still queued.
                Thread(mRunnable).start()
            } else { // Media already on disk
                // Init map
                val map = view.findViewById<SubsamplingScaleImageView>(R.id.nav_map)
                // Same set-up as the posted block, but done synchronously because the file already
                // exists.
                map.setImage(ImageSource.uri(mediaFile))
                map.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP)
            }
        }
    }

    override fun onDestroy() {
        // mRunnable is set only when a download was started. removeCallbacksAndMessages(null) then
        // removes everything still queued on this handler.
        if (mRunnable != null) {
            // Dropping the queued map set-up keeps it from touching a destroyed view.
            mHandler.removeCallbacksAndMessages(null)
        }
        super.onDestroy()
    }
}
