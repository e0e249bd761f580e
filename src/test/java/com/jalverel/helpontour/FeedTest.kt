/*
 * Tests the updates feed and the community board against the test backend. It covers paging to the
 * last page, the network-error dialog and switching the sort order. It also checks likes, report
 * and block, and navigation to a profile, a link and a video. Finally it checks the member-only
 * gates with the in-app purchase and web store paths. The feed view model is taken from the
 * activity by key, so the tests read the same instance the screens use.
 */
package com.jalverel.helpontour

import android.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.jalverel.helpontour.Models.User
import com.jalverel.helpontour.Modules.Updates.UpdatesFragment
import com.jalverel.helpontour.Modules.Updates.viewModel.MasterUpdatesViewModel
import com.jalverel.helpontour.Modules.Updates.viewModel.UpdatesViewModel.UserAction
import com.jalverel.helpontour.Modules.VideoPlayer.ExoPlayerActivity
import com.jalverel.helpontour.Modules.publicProfile.PublicProfileFragment
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FeedTest : BackendTest() {
    /**
     * A keyed lookup returns the instance stored under that key in the activity's ViewModel store,
     * creating one if none exists.
     */
    private fun master(key: String = "UpdatesFeed") = ViewModelProviders.of(activity).get(key, MasterUpdatesViewModel::class.java)
    private val feed get() = master().activeFeed.value!!
    private val startedIntent get() = shadowOf(activity).nextStartedActivity
    private val recyclerView get() = views().filterIsInstance<RecyclerView>().first()

    private fun scrollTo(position: Int) {
        recyclerView.scrollToPosition(position)
        // waitFor with a condition that is always true just idles the main looper once, so the
        // scroll takes effect.
        waitFor { true }
    }

    @Test
    fun loadsNextPageWhenLoadingCellShowsAndStopsAtLastPage() {
        launch()
        assertEquals(10, feed.posts.value!!.size)
        scrollTo(10)
        // After the second page there are 12 posts and the loading cell is gone.
        waitFor { feed.posts.value!!.size == 12 }
        assertEquals(false, feed.displayLoadingCell.value)
        val requestCount = Backend.requests.size
        feed.loadNextPortion()
        // No new request shows that loadNextPortion stops once no more pages remain.
        assertEquals(requestCount, Backend.requests.size)
    }

    @Test
    fun networkErrorDialogOkClearsError() {
        // The backend rejects these tokens, so the first feed load fails and shows a dialog.
        signIn(User(1, "Anna", false), "expired", "revoked")
        launch(null)
        waitFor { latestDialog?.isShowing == true }
        // The neutral button dismisses the error, which must clear networkError on both the feed
        // and the master view model.
        latestDialog!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor { feed.networkError.value == null }
        assertNull(master().networkError.value)
    }

    @Test
    fun communityBoardSwitchesSortOrderAndGatesNewPost() {
        launch()
        click("Community")
        click("Popular")
        waitFor { master("CommunityBoard").activeFeed.value?.posts?.value?.firstOrNull()?.id == 13 }
        assertTrue(texts().contains("Comments"))
        click("New post")
        // The default user is not a member and the test billing client does not pay by default, so
        // the gate shows the failure dialog.
        assertEquals("The membership was not purchased.", dialogMessage)
    }

    @Test
    fun likesAndUnlikesPost() {
        launch()
        click("Liked (1)")
        waitFor { feed.getPost(12)!!.run { !liked && likesCount == 0 } }
        click("Like (0)")
        waitFor { feed.getPost(12)!!.run { liked && likesCount == 1 } }
    }

    @Test
    fun reportsPostAndBlocksAuthorUntilFeedIsEmpty() {
        launch()
        click("More")
        shadowOf(latestDialog).clickOnItem(0)
        waitFor { Backend.reports == listOf("posts:12") }
        click("More")
        shadowOf(latestDialog).clickOnItem(1)
        waitFor { texts().contains("No posts yet.") }
    }

    @Test
    fun opensProfileVideoAndLink() {
        launch()
        click("Jalverel")
        waitFor { navigation.childFragmentManager.fragments.last() is PublicProfileFragment }
        activity.onBackPressed()
        scrollTo(9)
        click("https://shop.example.com/merch")
        assertEquals("https://shop.example.com/merch", startedIntent.dataString)
        scrollTo(3)
        click("Play video")
        assertEquals(ExoPlayerActivity::class.java.name, startedIntent.component!!.className)
        val video = views().first { texts(it) == listOf("Play video") }
        feed.posts.value = arrayOf()
        // With the posts cleared, a second tap on the old video view must not throw.
        video.performClick()
    }

    @Test
    fun lockedPostStartsInAppPurchaseOrWebStore() {
        launch()
        // For a non-member, liking post 10 and creating posts are refused, while post 11 stays
        // open.
        assertFalse(feed.canProceedUserAction(UserAction.LIKE, 10) || master().canProceedToCreateNewPost())
        assertTrue(feed.canProceedUserAction(UserAction.LIKE, 11))
        scrollTo(2)
        click("This post is for members only.")
        assertEquals("The membership was not purchased.", dialogMessage)
        // With the web store configured, the next tap starts an intent for the join page instead
        // of the purchase flow.
        ArtistConfig.shared = ArtistConfig(ArtistConfig.shared.updates, ArtistConfig.shared.communityBoard, "web-store")
        click("This post is for members only.")
        assertEquals("http://localhost:8089/join", startedIntent.dataString)
    }

    @Test
    fun paidInAppPurchaseGrantsMembership() {
        launch()
        // Makes the test billing client report a paid purchase, so IAPFlowManager marks the stored
        // user as a member.
        App.billingClientManager.isPaidForTests = true
        scrollTo(2)
        click("This post is for members only.")
        assertTrue(feed.canProceedUserAction(UserAction.VIEW_COMMENTS, 10) && master().canProceedToCreateNewPost())
    }

    @Test
    fun scrollsToRequestedPostOnceLoaded() {
        launch()
        navigation.push(UpdatesFragment.create(scrollToPostWithId = 6), false)
        // Post id 6 is expected at list position 6 once its page has loaded.
        waitFor { (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 6 }
    }
}
