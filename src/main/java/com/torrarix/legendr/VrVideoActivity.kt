package com.torrarix.legendr

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.VideoView
import java.io.File
import java.util.logging.Logger

/**
 * Plays the 360 video whose path is the intent's data, with its "stereoMode" extra. Cardboard and
 * VR rendering are not rebuilt here: the video is played plainly.
 */
class VrVideoActivity : Activity() {

    val LOG: Logger by logger()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LOG.info("stereoMode: " + intent.getStringExtra("stereoMode"))
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setVideoURI(Uri.fromFile(File(intent.data?.path ?: "")))
        videoView.start()
    }
}
