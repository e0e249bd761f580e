/*
 * Shows a feed of posts in one of two modes, chosen by a fragment argument, and routes taps on
 * posts to video playback, comments, public profiles, reporting or a paywall flow. A master view
 * model, shared through the activity, holds the categories and the currently active child feed
 * view model. Whenever the active child changes, the fragment moves its LiveData observers to the
 * new child, so only one child drives the adapter at a time. It also listens to the activity's
 * livestream repository as a java.util.Observer to show or hide a livestream badge. Instances
 * should come from the companion's create, and onCreate must run before onCreateView because the
 * adapter and master view model are built there.
 */
package com.jalverel.helpontour.Modules.Updates

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.Observer as LiveDataObserver
import com.jalverel.helpontour.App
import com.jalverel.helpontour.ArtistConfig
import com.jalverel.helpontour.R
import com.jalverel.helpontour.Components.ProfileButton
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.Models.Chat
import com.jalverel.helpontour.Models.FeedCategory
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.jalverel.helpontour.Modules.Updates.viewModel.MasterUpdatesViewModel
import com.jalverel.helpontour.Modules.Updates.viewModel.MasterUpdatesViewModelFactory
import com.jalverel.helpontour.Modules.Updates.viewModel.UpdatesViewModel
import com.jalverel.helpontour.Modules.Updates.viewModel.UpdatesViewModel.UserAction
import com.jalverel.helpontour.Modules.Updates.viewModel.UpdatesViewModel.UserAction.LIKE
import com.jalverel.helpontour.Modules.Updates.viewModel.UpdatesViewModel.UserAction.VIEW_COMMENTS
import com.jalverel.helpontour.Modules.Updates.viewModel.UpdatesViewModel.UserAction.VIEW_PROFILE
import com.jalverel.helpontour.Modules.Updates.views.FeedView
import com.jalverel.helpontour.Modules.Updates.views.UpdatesAdapter
import com.jalverel.helpontour.Modules.VideoPlayer.ExoPlayerActivity
import com.jalverel.helpontour.Modules.iap.IAPFlowManager
import com.jalverel.helpontour.Modules.iap.InAppPurchasesManager
import com.jalverel.helpontour.Modules.livestream.LivestreamFragment
import com.jalverel.helpontour.Modules.livestream.LivestreamRepository
import com.jalverel.helpontour.Modules.navigation.NavigationChildFragment
import com.jalverel.helpontour.Modules.publicProfile.PublicProfileFragment
import com.jalverel.helpontour.ModalDialog.FullscreenModalDialogFragment
import com.jalverel.helpontour.SubscriptionMethod
import java.lang.ref.WeakReference
import java.util.Observable
import java.util.Observer

/**
 * Implements java.util.Observer so the livestream repository can push changes; it is registered in
 * onCreate and removed in onDestroy.
 */
class UpdatesFragment: NavigationChildFragment(), Observer {
    /**
     * raw is the integer stored in the arguments bundle; feedType maps it back to a case.
     */
    enum class FeedType(val raw: Int) {
        UPDATES(0), COMMUNITY_BOARD(1)
    }

    private lateinit var feedView: FeedView
    private lateinit var masterViewModel: MasterUpdatesViewModel

    /**
     * Child view model whose observers are currently attached, kept so they can be removed when
     * the master switches to another child.
     */
    private var previousActiveViewModel: UpdatesViewModel? = null

    /**
     * Set by the host; the default no-op means a tap does nothing if the host never assigns one.
     */
    var onOpenPrivateProfile: () -> Unit = {}
    var onOpenPostComposer: () -> Unit = {}
    /**
     * Read from the hosting activity on each access; null when detached or not hosted by
     * MainActivity, and every livestream step is then skipped.
     */
    private val currentLivestreamRepository: LivestreamRepository? get() = (activity as? MainActivity)?.currentLivestreamRepository
    /**
     * Post id to scroll to once it appears in the loaded posts; cleared after scrolling or when an
     * empty list arrives.
     */
    private var scrollToPostId: Int? = null

    /**
     * Falls back to UPDATES when there are no arguments or the stored int matches no raw value,
     * e.g. a stored 5 gives UPDATES.
     */
    private val feedType: FeedType get() {
        val feedTypeRaw = arguments?.getInt(FEED_TYPE_ARGUMENT_ID)
        return FeedType.values().firstOrNull { it.raw == feedTypeRaw } ?: FeedType.UPDATES
    }

    /**
     * Built in onCreate, so it already exists when onCreateView hands it to FeedView.
     */
    private lateinit var adapter: UpdatesAdapter

    //MARK: - Fragment Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Arguments are only available once the fragment has been created
        arguments?.let {
            // getInt returns 0 for a missing key, so this check keeps scrollToPostId null instead
            // of pointing at post 0.
            if (it.containsKey(SCROLL_TO_POSITION_ARGUMENT_ID)) {
                scrollToPostId = arguments?.getInt(SCROLL_TO_POSITION_ARGUMENT_ID)
            }
        }

        // Both feed types come from activity-scoped view models under distinct keys, so they
        // outlive this fragment and the two feeds keep separate state.
        masterViewModel = when (feedType) {
            FeedType.UPDATES -> createViewModelForUpdatesFeed()
            FeedType.COMMUNITY_BOARD -> createViewModelForCommunityBoard()
        }
        // The observers use adapter and feedView, which are assigned later; this works because
        // LiveData only delivers to its lifecycle owner once that owner is started, which is after
        // onCreateView.
        setupViewModel()
        
        val isCommunityBoard = when(feedType) {
            FeedType.UPDATES -> false
            FeedType.COMMUNITY_BOARD -> true
        }

        // The community board always shows the comments button; the updates feed shows it only
        // when the artist config enables it.
        val displayViewCommentsButton = isCommunityBoard || ArtistConfig.shared.updates.viewCommentsButtonVisible
        adapter = UpdatesAdapter(isCommunityBoard, displayViewCommentsButton, isCommunityBoard)

        setupUpdatesAdapter()
        // Paired with deleteObserver in onDestroy so the repository stops calling a destroyed
        // fragment.
        currentLivestreamRepository?.addObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        currentLivestreamRepository?.deleteObserver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Only the community board supplies title params, taken from its navbar title.
        val (title, titleParams) = when (feedType) {
            FeedType.UPDATES -> {
                Pair(ArtistConfig.shared.updates.title, null)
            }
            FeedType.COMMUNITY_BOARD -> {
                Pair(ArtistConfig.shared.communityBoard.title, ArtistConfig.shared.communityBoard.navbarTitle)
            }
        }
        navigationTitleWithParams = NavigationChildFragment.TitleWithParams(title, titleParams)

        val config = ArtistConfig.shared
        val manager = navigationFragment?.get()?.toolbarManager
        // Hiding clears the toolbar's right icon; otherwise a profile button opens the private
        // profile through the host's callback.
        if (config.updates.profileButton.isHidden) {
            manager?.setRightIcon(null)
        } else {
            manager?.setRightIcon(ProfileButton(context!!)) {
                onOpenPrivateProfile()
            }
        }

        feedView = FeedView(context!!, adapter)
        // When the reported row number equals the count of loaded posts, e.g. row 10 with 10
        // posts, the active feed is asked for its next portion.
        feedView.setOnCellDisplayed { rowNumber ->
            if(rowNumber == masterViewModel.activeFeed.value?.posts?.value?.size){
                masterViewModel.activeFeed.value?.loadNextPortion()
            }
        }
        // Sets the badge from the current livestream state right away, since update only runs on
        // later changes.
        updateLivestreamBadge()
        feedView.setOnWatchLivestream {
            // Does nothing if the fragment is detached or no livestream is known.
            val fragmentManager = activity?.supportFragmentManager ?: return@setOnWatchLivestream
            val livestream = currentLivestreamRepository?.livestream ?: return@setOnWatchLivestream
            val fullscreenModalDialog = FullscreenModalDialogFragment()
            val livestreamFragment = LivestreamFragment.create(livestream)
            fullscreenModalDialog.contentFragment = livestreamFragment
            fullscreenModalDialog.show(fragmentManager, "livestream")
            // The livestream view closes by dismissing the modal that hosts it.
            livestreamFragment.onClose = {
                fullscreenModalDialog.dismiss()
            }
        }

        return feedView
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the composer, comments or a profile refreshes
        // the categories and posts.
        masterViewModel.reloadCategoriesAndData()
        val mainActivity = activity as? MainActivity ?: return
        mainActivity.setBottomNavigationViewVisible(true)
    }

    //MARK: - ViewModel

    private fun setupViewModel() {
        // On each change of active child, the old child's observers are removed before the new
        // ones are added; without that, both feeds would write into the same adapter. A null child
        // shows the empty state.
        masterViewModel.activeFeed.observe(this, LiveDataObserver { newActiveViewModel ->
            previousActiveViewModel?.let { clearChildViewModelObservers(it) }
            if (newActiveViewModel != null) {
                setChildViewModelObservers(newActiveViewModel)
            } else {
                setNoItemsState()
            }
            previousActiveViewModel = newActiveViewModel
        })
        masterViewModel.categories.observe(this, LiveDataObserver {
            adapter.categories = it
        })
        masterViewModel.indexOfSelectedCategory.observe(this, LiveDataObserver { selectedIndex ->
            adapter.selectedCategoryIndex = selectedIndex
        })
        // Master-level errors use the same dialog as child errors.
        masterViewModel.networkError.observe(this, LiveDataObserver { error -> 
            error?.let { displayError(it) }
        })
    }

    /**
     * Mirrors setChildViewModelObservers: any LiveData observed there must also be released here,
     * or a replaced child keeps updating the view.
     */
    private fun clearChildViewModelObservers(childViewModel: UpdatesViewModel) {
        childViewModel.posts.removeObservers(this)
        childViewModel.displayLoadingCell.removeObservers(this)
        childViewModel.networkError.removeObservers(this)
        childViewModel.isNoPostsLabelVisible().removeObservers(this)
        childViewModel.isActivityIndicatorVisible().removeObservers(this)
    }

    /**
     * Empty state used when there is no active child feed.
     */
    private fun setNoItemsState() {
        adapter.posts = arrayOf()
        adapter.displayLoadingCell = false
        feedView.noPostsLabelVisible = true
        feedView.progressBarVisible = false
    }

    private fun setChildViewModelObservers(childViewModel: UpdatesViewModel) {
        childViewModel.posts.observe(this, LiveDataObserver {
            // Null is treated as an empty list, and each new list retries any pending scroll.
            adapter.posts = (it ?: arrayOf())
            scrollToPostIfNeeded()
        })
        childViewModel.displayLoadingCell.observe(this, LiveDataObserver {
            adapter.displayLoadingCell = (it ?: false)
        })
        childViewModel.networkError.observe(this, LiveDataObserver { error ->
            error?.let { displayError(it) }
        })
        childViewModel.isNoPostsLabelVisible().observe(this, LiveDataObserver { isVisible ->
            feedView.noPostsLabelVisible = isVisible
        })
        childViewModel.isActivityIndicatorVisible().observe(this, LiveDataObserver { isVisible ->
            feedView.progressBarVisible = isVisible
        })
    }

    //MARK: - Updates Adapter

    private fun setupUpdatesAdapter() {
        // imageIndex picks an item from the post's media. Locked posts go to the paywall whichever
        // image was tapped; taps on non-video images do nothing.
        adapter.setOnTap { postId, imageIndex ->
            val post = masterViewModel.activeFeed.value?.posts?.value?.firstOrNull { it.id == postId }
            val image = post?.media?.get(imageIndex)
            if(post?.isLocked() == true){
                showExclusivesGating()
            }else if (image?.isVideoPost == true) {
                image.videoUrl?.let { playVideo(it) }
            }
        }
        
        adapter.setOnLinkTap { url ->
            val mainActivity = activity as MainActivity
            mainActivity.openBrowser(url)
        }

        // Like, comments and profile each ask the active child whether the action is allowed for
        // that post; a false or missing answer shows the paywall.
        adapter.setOnLikeTap { postId ->
            if (canProceedPostUserAction(LIKE, postId)){
                masterViewModel.activeFeed.value?.changePostLike(postId)
            }else{
                showExclusivesGating()
            }
        }

        adapter.setOnViewCommentButtonTap { postId ->
            if (canProceedPostUserAction(VIEW_COMMENTS, postId)) {
                val post = masterViewModel.activeFeed.value?.getPost(postId)
                post?.chat?.let {
                    // onOpenComments is nullable, so nothing opens if the host never set it.
                    onOpenComments?.invoke(it)
                }
            } else {
                showExclusivesGating()
            }
        }

        adapter.setOnCreateNewPostTap {
            if (canProceedToCreateNewPost()) {
                onOpenPostComposer()
            } else {
                showExclusivesGating()
            }
        }

        // The new sort order is applied on the master, then the active child reloads its posts.
        adapter.setOnChangeSortOrder { categoryIndex ->
            masterViewModel.switchSortOrder(categoryIndex)
            masterViewModel.activeFeed.value?.loadPosts()
        }

        adapter.setOnOpenProfile { postId ->
            if (canProceedPostUserAction(VIEW_PROFILE, postId)){
                val post = masterViewModel.activeFeed.value?.posts?.value?.first { it.id == postId }
                // A post without a public profile URL ends the tap; a missing author name becomes
                // an empty string.
                val profileUrl = post?.authorPublicProfileURL ?: return@setOnOpenProfile
                val profileName = post?.authorName ?: ""
                val publicProfileFragment = PublicProfileFragment.create(profileName, profileUrl)
                navigationFragment?.get()?.push(publicProfileFragment, false)
            }else{
                showExclusivesGating()
            }
        }

        adapter.setOnMoreButtonTap { postId ->
            handleMoreButtonTap(postId)
        }

        adapter.setOnLockedTextImageTap {
            showExclusivesGating()
        }
    }

    /**
     * An empty list discards the target. A non-empty list without the target keeps it pending,
     * e.g. post 42 missing from the first page stays pending until a page containing it is
     * observed.
     */
    private fun scrollToPostIfNeeded() {
        if (adapter.posts.isEmpty()) {
            scrollToPostId = null
            return
        }

        if (scrollToPostId == null) return
        val idx = adapter.posts.indexOfFirst { it.id == scrollToPostId }
        if (idx != -1) {
            feedView.scrollToPosition(idx)
            scrollToPostId = null
        }
    }

    private fun showUnlockUsingInAppScreen() {
        val mainActivity = activity as? MainActivity ?: return
        // A new purchases manager is built each time the paywall opens.
        val inAppPurchasesManager = InAppPurchasesManager(App.billingClientManager)
        IAPFlowManager(WeakReference(mainActivity), inAppPurchasesManager, mainActivity).start()
    }

    private fun showUnlockMembershipUsingWebStore() {
        MembershipWebStoreFlowManger(this, App.userRepository).start()
    }

    private fun showExclusivesGating() {
        // Any other subscription method shows nothing, so the gated action silently does nothing.
        when (ArtistConfig.shared.subscriptionMethod) {
            SubscriptionMethod.IN_APP_PURCHASE -> showUnlockUsingInAppScreen()
            SubscriptionMethod.WEB_STORE -> showUnlockMembershipUsingWebStore()
            else -> {}
        }
    }

    private fun playVideo(videoUrl: String) {
        val intent = Intent(activity, ExoPlayerActivity::class.java)
        // The player activity reads the URL from the "link" extra.
        intent.putExtra("link", videoUrl)
        startActivity(intent)
    }

    private fun handleMoreButtonTap(postId: Int) {
        // Order matters: index 0 is report and index 1 is block, matched by which below.
        val options = arrayOf(
            context?.getString(R.string.confirm_report_post_title),
            context?.getString(R.string.confirm_block_user_title)
        )

        AlertDialog.Builder(context)
            .setItems(options) { _, which ->
                when (which) {
                    0 -> masterViewModel.activeFeed.value?.reportPost(postId)
                    1 -> masterViewModel.activeFeed.value?.blockAuthorOfPost(postId)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun canProceedToCreateNewPost(): Boolean {
        return masterViewModel.canProceedToCreateNewPost()
    }

    private fun canProceedPostUserAction(action: UserAction, postId: Int): Boolean{
        // Null means there is no active feed, and is treated as not allowed.
        val canProceed = masterViewModel.activeFeed.value?.canProceedUserAction(action, postId)

        return when(canProceed){
            null -> false

            else -> canProceed
        }
    }

    /**
     * At most one error dialog at a time; a new error dismisses the previous one.
     */
    private var networkErrorDialog: AlertDialog? = null

    private fun displayError(error: String) {
        networkErrorDialog?.dismiss()
        networkErrorDialog = AlertDialog.Builder(context).create()
        networkErrorDialog?.setMessage(error)
        networkErrorDialog?.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { dialogInterface, i ->
            dialogInterface.dismiss()

            // Clears the stored error on both the active child and the master, since either may
            // have raised it.
            masterViewModel.activeFeed.value?.dismissErrorMessage()
            masterViewModel.dismissError()
        }
        networkErrorDialog?.show()
        // Moves the list so the loading cell is off screen after a failed load.
        feedView.scrollToHideLoadingCellIfVisisble()
    }

    private fun createViewModelForCommunityBoard(): MasterUpdatesViewModel {
        // Here we need unique key for specific viewModel
        val key = VIEW_MODEL_KEY_COMMUNITY_BOARD
        // Unlike the updates feed, no category list is passed to the factory here.
        val viewModel = ViewModelProviders.of(
            activity!!, MasterUpdatesViewModelFactory(userRepository = App.userRepository))
            .get(key, MasterUpdatesViewModel::class.java)

        return viewModel
    }

    private fun createViewModelForUpdatesFeed(): MasterUpdatesViewModel {
        // One unnamed category pointing at the artist updates endpoint, requesting pages of 10
        // posts.
        val category = FeedCategory("", AppConfiguration.shared.baseUrl + "/api/posts?size=10&feed_type=artist_updates")
        val categories = listOf(category)
        // Here we need unique key for specific viewModel
        val key = VIEW_MODEL_KEY_UPDATES_FEED
        val factory = MasterUpdatesViewModelFactory(categories, App.userRepository)
        // Both feeds use the same view model class in the activity's store, so the key is what
        // keeps them apart; the factory only runs when no instance exists yet under that key.
        val viewModel = ViewModelProviders.of(activity!!, factory)
                .get(key, MasterUpdatesViewModel::class.java)

        return viewModel
    }

    private fun updateLivestreamBadge() {
        val isOnGoing = currentLivestreamRepository?.livestream?.isOngoing() ?: false
        // The badge only appears on the updates feed, even while a livestream is ongoing.
        feedView.livestreamBadgeVisible = isOnGoing && feedType == FeedType.UPDATES
        feedView.watchLivestreamView.titleTV.text = currentLivestreamRepository?.livestream?.title
    }

    //MARK: - Observer

    override fun update(o: Observable?, arg: Any?) {
        // Any other notification from the repository is ignored.
        when (arg) {
            is LivestreamRepository.LivestreamUpdated -> {
                updateLivestreamBadge()
            }
        }
    }

    //MARK: - Events

    var onOpenComments: ((Chat) -> Unit)? = null

    companion object {
        private const val FEED_TYPE_ARGUMENT_ID = "feedTypeArgumentId"
        private const val SCROLL_TO_POSITION_ARGUMENT_ID = "scrollToPositionArgumentId"
        private const val VIEW_MODEL_KEY_UPDATES_FEED = "UpdatesFeed"
        private const val VIEW_MODEL_KEY_COMMUNITY_BOARD = "CommunityBoard"

        /**
         * The scroll target is stored only when given, which lets onCreate tell "no target" apart
         * from post 0.
         */
        fun create(feedType: FeedType = FeedType.UPDATES, scrollToPostWithId: Int? = null): UpdatesFragment {
            val arguments = Bundle()
            arguments.putInt(FEED_TYPE_ARGUMENT_ID, feedType.raw)
            if (scrollToPostWithId != null) {
                arguments.putInt(SCROLL_TO_POSITION_ARGUMENT_ID, scrollToPostWithId)
            }

            return UpdatesFragment().also {
                it.arguments = arguments
            }
        }
    }
}
