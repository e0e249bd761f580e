/*
 * Tests the comments screen end to end. It covers opening the screen from the feed and
 * newest-first paging. It also checks sending, reporting and blocking from the long-press menu,
 * ignoring a duplicate page response, and showing a load error.
 */
package com.jalverel.helpontour

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.jalverel.helpontour.Models.Chat
import com.jalverel.helpontour.Modules.comments.CommentsFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CommentsTest : BackendTest() {
    private lateinit var fragment: CommentsFragment
    private val screen get() = fragment.requireView()
    private val comments get() = fragment.viewModel.comments.value.orEmpty()

    private fun openComments() {
        launch()
        click("Comments")
        waitFor { navigation.childFragmentManager.fragments.last() is CommentsFragment }
        fragment = navigation.childFragmentManager.fragments.last() as CommentsFragment
        // The first page holds 10 comments.
        waitFor { comments.size == 10 }
    }

    @Test
    fun showsNewestFirstPagesAndPushedComments() {
        openComments()
        assertEquals("m11", comments.first().text)
        // After 10 comments, index 10 is the loading cell, and showing it loads the next page.
        views(screen).filterIsInstance<RecyclerView>().first().scrollToPosition(10)
        waitFor { comments.size == 11 }
        views(screen).filterIsInstance<EditText>().first().setText("Great")
        click("Send") { screen }
        waitFor { comments.size == 12 && comments.first().text == "Great" }
    }

    @Test
    fun reportsCommentAndBlocksItsAuthor() {
        openComments()
        views(screen).first { texts(it) == listOf("Anna: m11") }.performLongClick()
        shadowOf(latestDialog).clickOnItem(0)
        waitFor { Backend.reports == listOf("comments:13") }
        views(screen).first { texts(it) == listOf("Anna: m11") }.performLongClick()
        shadowOf(latestDialog).clickOnItem(1)
        waitFor { comments.isNotEmpty() && comments.none { it.authorName == "Anna" } }
    }

    @Test
    fun dropsStalePageAndReloadReplaces() {
        openComments()
        repeat(2) { fragment.viewModel.loadNextPage() }
        // Both calls reach the backend for page 2, yet only one page is appended.
        waitFor { Backend.requests.count { it.path!!.contains("page=2") } == 2 && comments.size == 11 }
        // The sleep gives a late second response time to arrive, and the count must still be 11
        // afterwards.
        Thread.sleep(200)
        waitFor { comments.size == 11 }
        fragment.viewModel.reloadHistory()
        // Reloading replaces the list with the first page rather than appending to it.
        waitFor { comments.size == 10 }
    }

    @Test
    fun showsLoadFailure() {
        launch()
        // The backend does not serve this messages URL, so the history load fails and the error
        // reaches the dialog through alertError.
        navigation.push(CommentsFragment.create(Chat(999, "http://localhost:8089/api/chats/999/missing")), false)
        waitFor { latestDialog != null }
        assertEquals("Request failed with status 404", dialogMessage)
    }
}
