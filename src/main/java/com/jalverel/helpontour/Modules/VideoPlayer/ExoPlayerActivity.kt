/*
 * Plays one video full screen. onCreate makes a SurfaceView the whole content and builds an
 * ExoPlayer that renders into it and starts playing at once. onDestroy releases that player.
 */
package com.jalverel.helpontour.Modules.VideoPlayer

import android.app.Activity
import android.os.Bundle
import android.view.SurfaceView
import com.google.android.exoplayer2.*

class ExoPlayerActivity : Activity() {
    lateinit var player: ExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surfaceView = SurfaceView(this)
        setContentView(surfaceView)
        player = ExoPlayer.Builder(this).build().apply {
            setVideoSurfaceView(surfaceView)
            // The "link" extra must be present, because the !! throws when it is missing.
            setMediaItem(MediaItem.fromUri(intent.getStringExtra("link")!!))
            playWhenReady = true
            prepare()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player.release()
    }
}
