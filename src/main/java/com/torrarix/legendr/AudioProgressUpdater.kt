/*
 * Refreshes a seek bar and an elapsed-time label from the activity's media player once a second;
 * each run posts itself again, and the loop ends only when mMediaPlayer is null.
 */
package com.torrarix.legendr

import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.TimeUnit

class AudioProgressUpdater(private val activity: XPActivity, private val seek: SeekBar, private val timing: TextView, private val duration: String) : Runnable {
    override fun run() {
        if (activity.mMediaPlayer == null) {
            return
        }

        if (activity.mMediaPlayer?.isPlaying == true) {
            seek.progress = activity.mMediaPlayer?.currentPosition!! / 1000
            // Elapsed time is shown as mm:ss, so 125000 ms gives 2 minutes and 125 - 120 = 5
            // seconds, which reads "02:05 / " followed by duration.
            timing.text = String.format("%s / %s", String.format(Locale.getDefault(),
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(activity.mMediaPlayer!!.currentPosition.toLong()),
                    TimeUnit.MILLISECONDS.toSeconds(activity.mMediaPlayer!!.currentPosition.toLong()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(activity.mMediaPlayer!!.currentPosition.toLong()))), duration)
        }
        seek.postDelayed(this, 1000)
    }
}
