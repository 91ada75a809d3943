/*
 * Unbound service that plays a single raw sound. The first start command builds the player from
 * the intent's sound_id extra or the alert default. Completion stops the service, and teardown
 * stops and releases the player.
 */
package com.torrarix.legendr

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

class BackgroundSoundService : Service(), MediaPlayer.OnCompletionListener {

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private var player: MediaPlayer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if(player == null) {
            val soundId = intent?.extras?.getInt("sound_id") ?: R.raw.alert
            player = MediaPlayer.create(this, soundId)
            player?.setOnCompletionListener(this)
        }
        // Further start commands while the sound is playing do not restart it.
        if(player?.isPlaying == false) {
            player?.start()
        }
        return Service.START_STICKY
    }

    override fun onCompletion(mp: MediaPlayer) {
        stopSelf()
    }

    override fun onDestroy() {
        if(player?.isPlaying == true) player?.stop()
        player?.release()
        player = null
    }
}
