/*
 * Makes a new VideoView the entire content, attaches a MediaController for playback controls, and
 * starts playing the intent's data URI as soon as the activity is created.
 */
package com.torrarix.legendr

import android.app.Activity
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays the video file of the intent's data full screen.
 */
class VideoActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(intent.data)
        videoView.start()
    }
}
