/*
 * Extends the comments view model with live video playback and viewer statistics. A main-looper
 * Runnable is posted at construction and repeats every 10000 ms. On each run it attaches the
 * player from getPlayer once one exists, prepares it again when idle, and requests stats. Player
 * callbacks then drive the buffering, pause-message and ended LiveData. When the stream ends,
 * isInputOpen turns false and updateInputState disables commenting.
 */
package com.jalverel.helpontour.Modules.livestream

import android.net.Uri
import android.os.*
import androidx.lifecycle.*
import com.google.android.exoplayer2.*
import com.jalverel.helpontour.API.ApiError
import com.jalverel.helpontour.API.Requests.livestream.*
import com.jalverel.helpontour.Data.MessagesStore
import com.jalverel.helpontour.Models.LivestreamStats
import com.jalverel.helpontour.Modules.comments.CommentsViewModel

class LivestreamViewModel(
    private val playbackUrl: Uri,
    private val livestreamId: Int,
    chatId: Int,
    messagesUrl: String,
    messagesStore: MessagesStore
) : CommentsViewModel(chatId, messagesUrl, messagesStore), Player.Listener, LivestreamStatsRequest.Completion {
    /**
     * This returns null until it is assigned, and while it does each refresh tick leaves playback
     * alone.
     */
    var getPlayer: () -> ExoPlayer? = { null }
    val viewersCount = MutableLiveData<Int>()
    private val progressBarVisible = MutableLiveData(false)
    private val pauseMessageVisible = MutableLiveData(false)
    private val livestreamEnded = MutableLiveData(false)
    private var player: ExoPlayer? = null
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            preparePlayerIfNeeded()
            LivestreamStatsRequestImpl(livestreamId).fetch(this@LivestreamViewModel)
            handler.postDelayed(this, 10000)
        }
    }
    override val isInputOpen get() = livestreamEnded.value != true

    init {
        handler.post(refresh)
    }

    fun isProgressBarVisible(): LiveData<Boolean> = progressBarVisible
    fun isPauseMessageVisible(): LiveData<Boolean> = pauseMessageVisible
    fun isLivestreamEnded(): LiveData<Boolean> = livestreamEnded

    private fun preparePlayerIfNeeded() {
        val player = getPlayer() ?: return
        // Only a newly supplied player instance is configured, so repeated ticks do not add the
        // listener again or reset the media item.
        if (player !== this.player) {
            this.player = player
            player.addListener(this)
            player.setMediaItem(MediaItem.fromUri(playbackUrl))
            player.playWhenReady = true
        }
        // ExoPlayer goes back to idle after a playback error, so this prepares it again on the
        // next tick unless the stream has ended.
        if (player.playbackState == Player.STATE_IDLE && livestreamEnded.value != true) player.prepare()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Every state other than buffering hides the progress bar.
        progressBarVisible.value = playbackState == Player.STATE_BUFFERING
        if (playbackState == Player.STATE_READY) pauseMessageVisible.value = false
        if (playbackState == Player.STATE_ENDED) {
            livestreamEnded.value = true
            updateInputState()
        }
    }

    override fun onPlayerError(error: PlaybackException) { pauseMessageVisible.value = true }

    override fun success(stats: LivestreamStats) { viewersCount.value = stats.viewersCount }

    override fun failure(error: ApiError) {}

    /**
     * super.onCleared clears the comments service and removes the subscription. After that the
     * refresh loop stops and the listener is detached.
     */
    override fun onCleared() {
        super.onCleared()
        handler.removeCallbacks(refresh)
        player?.removeListener(this)
    }
}

class LivestreamViewModelFactory(
    private val playbackUrl: Uri,
    private val livestreamId: Int,
    private val chatId: Int,
    private val messagesUrl: String,
    private val messagesStore: MessagesStore
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) =
        LivestreamViewModel(playbackUrl, livestreamId, chatId, messagesUrl, messagesStore) as T
}
