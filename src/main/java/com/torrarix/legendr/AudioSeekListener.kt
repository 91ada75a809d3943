/*
 * Moves the activity's media player when the user drags the seek bar, whose progress counts whole
 * seconds.
 */
package com.torrarix.legendr

import android.widget.SeekBar

class AudioSeekListener(private val activity: XPActivity): SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // The fromUser check skips progress set from code, such as the once-a-second refresh.
        if (activity.mMediaPlayer != null && fromUser) activity.mMediaPlayer?.seekTo(progress * 1000)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
