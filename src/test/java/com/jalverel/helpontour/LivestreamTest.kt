/*
 * Opens the livestream dialog from the main screen against the local Backend, then checks the
 * player, chat, activity recreation and the ended state. The getters look everything up again on
 * each read: the fragment tagged livestream, its first child fragment, that fragment's view model
 * and its view. After recreate() they therefore reach the new activity's objects. openLivestream()
 * comes first in every UI test and waits until the status, viewer count and first chat line are
 * shown.
 */
package com.jalverel.helpontour

import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import backend.Backend
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.jalverel.helpontour.Models.Livestream
import com.jalverel.helpontour.Modules.livestream.LivestreamFragment
import com.jalverel.helpontour.Modules.livestream.LivestreamFragmentView
import org.junit.Assert.*
import org.junit.Test

class LivestreamTest : BackendTest() {
    private val dialog get() = activity.supportFragmentManager.findFragmentByTag("livestream")
    private val fragment get() = dialog!!.childFragmentManager.fragments[0] as LivestreamFragment
    private val screen get() = fragment.requireView() as LivestreamFragmentView
    /**
     * The first EditText in the screen is the chat input.
     */
    private val input get() = views(screen).filterIsInstance<EditText>().first()

    private fun openLivestream() {
        launch()
        click("Watch live")
        waitFor { texts(screen).containsAll(listOf("On air", "42 watching", "Ben: Hello from Rome!")) }
    }

    @Test
    fun watchLiveOpensStreamWithPlayerAndCloses() {
        openLivestream()
        // The Backend builds this URL from its own host and port plus the stream's playback path.
        assertEquals("http://localhost:8089/live/1.m3u8", screen.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Right after opening the player is still buffering with the spinner shown; the error path
        // is then driven directly through the view model.
        assertEquals(Player.STATE_BUFFERING, screen.player!!.playbackState)
        assertTrue(views(screen).filterIsInstance<ProgressBar>().first().isShown)
        fragment.viewModel.onPlayerError(PlaybackException("not found", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        waitFor { texts(screen).contains("Live stream paused.") }
        click("Close") { screen }
        waitFor { dialog == null }
    }

    @Test
    fun chatSendsPushedMessagesAndCompletesUniqueMention() {
        openLivestream()
        // Send stays disabled while the input is empty.
        assertFalse(views(screen).filterIsInstance<Button>().first { it.text == "Send" }.isEnabled)
        input.setText("hey @An")
        // Text after @ is sent as a username query; this first mention only checks that the lookup
        // was made.
        waitFor { Backend.requests.any { it.path!!.endsWith("query=An") } }
        input.setText("hey @Be")
        // With @Be the mention is completed to the full name plus a trailing space.
        waitFor { input.text.toString() == "hey @Ben " }
        click("Send") { screen }
        // The Backend lists messages newest first, so the sent one must lead, and sending clears
        // the input.
        waitFor { fragment.viewModel.comments.value?.first()?.text == "hey @Ben " && input.text.isEmpty() }
        // The pause lets the copy the Backend pushes over /cable arrive, so the count below also
        // covers that pushed message.
        Thread.sleep(200)
        waitFor { fragment.viewModel.comments.value!!.size == 3 }
    }

    @Test
    fun recreatedActivityRestoresFeedAndStreamAndReleasesOldFeed() {
        openLivestream()
        // Kept so that after recreation the old repository can be checked for leftover observers.
        val repository = activity.currentLivestreamRepository
        controller.recreate()
        // input and screen now resolve against the recreated activity.
        input.setText("Hi")
        click("Send") { screen }
        waitFor { texts().contains("Live tonight at eight!") && texts(screen).contains("Anna: Hi") }
        assertEquals(0, repository.countObservers())
    }

    @Test
    fun endedStreamShowsEndedViewAndDisablesInput() {
        openLivestream()
        fragment.viewModel.onPlaybackStateChanged(Player.STATE_ENDED)
        waitFor { texts(screen).contains("The live stream has ended.") }
        assertFalse(input.isEnabled)
    }

    @Test
    fun ongoingMeansStartedAndNotFinished() {
        // isOngoing needs startedAt set and finishedAt null; a livestream with neither is not
        // ongoing.
        assertTrue(Livestream(1, startedAt = "2026-12-15T02:00:00Z").isOngoing())
        assertFalse(Livestream(1, startedAt = "2026-12-15T02:00:00Z", finishedAt = "2026-12-15T03:00:00Z").isOngoing())
        assertFalse(Livestream(1).isOngoing())
    }
}
