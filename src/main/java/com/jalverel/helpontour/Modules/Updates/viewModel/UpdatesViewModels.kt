/*
 * UpdatesViewModel owns one category's feed. It pages through posts with ApiService, exposes them
 * and the UI flags as LiveData, and applies likes, blocks and reports. MasterUpdatesViewModel
 * keeps the category list and caches one UpdatesViewModel per category URL, switching activeFeed
 * as the user picks a category. Every LiveData is set with value, which works because execute
 * delivers its callbacks on the main thread.
 */
package com.jalverel.helpontour.Modules.Updates.viewModel

import androidx.lifecycle.*
import com.jalverel.helpontour.API.*
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.Models.*

class UpdatesViewModel(private val category: FeedCategory, private val userRepository: UserRepository) {
    // canProceedUserAction applies the same membership rule to every action.
    enum class UserAction { LIKE, VIEW_COMMENTS, VIEW_PROFILE }

    // Null until the first page arrives; an empty array means the feed loaded with no posts.
    val posts = MutableLiveData<Array<Post>>()
    val displayLoadingCell = MutableLiveData(false)
    val networkError = MutableLiveData<String?>()
    private val noPostsLabelVisible = MutableLiveData(false)
    private val activityIndicatorVisible = MutableLiveData(false)
    // Null after the last page, so loadNextPortion does nothing.
    private var nextPageUrl: String? = null
    // Drops any load requested while another is in flight, including a loadPosts refresh.
    private var isLoading = false
    private val api get() = ApiService.instance

    fun isNoPostsLabelVisible(): LiveData<Boolean> = noPostsLabelVisible
    fun isActivityIndicatorVisible(): LiveData<Boolean> = activityIndicatorVisible

    fun loadPosts() = load(category.url, false)

    fun loadNextPortion() { load(nextPageUrl ?: return, true) }

    private fun load(url: String, append: Boolean) {
        if (isLoading) return
        isLoading = true
        // The full-screen indicator shows only while no posts have been loaded yet, not while
        // paging.
        activityIndicatorVisible.value = posts.value == null
        execute(api.posts(url), { page ->
            isLoading = false
            nextPageUrl = page.nextPageUrl
            // A null items list counts as empty.
            val loaded = page.items.orEmpty().toTypedArray()
            // Appending keeps existing posts: 10 loaded plus a page of 5 gives 15. A refresh
            // replaces the list.
            setPosts(if (append) (posts.value ?: arrayOf()) + loaded else loaded)
        }, {
            isLoading = false
            activityIndicatorVisible.value = false
            fail(it)
        })
    }

    private fun setPosts(posts: Array<Post>) {
        this.posts.value = posts
        noPostsLabelVisible.value = posts.isEmpty()
        activityIndicatorVisible.value = false
        // Shows the trailing loading row only while another page exists.
        displayLoadingCell.value = nextPageUrl != null
    }

    private fun fail(error: ApiError) { networkError.value = error.message }

    // Returns the first post with that id, or null if none is loaded.
    fun getPost(postId: Int) = posts.value?.firstOrNull { it.id == postId }

    fun changePostLike(postId: Int) {
        val post = getPost(postId) ?: return
        // Sends unlike for a liked post and like otherwise, then swaps in the Post the server
        // returns.
        execute(if (post.liked) api.unlike(postId) else api.like(postId), { updated ->
            setPosts(posts.value.orEmpty().map { if (it.id == updated.id) updated else it }.toTypedArray())
        }, ::fail)
    }

    // Success is ignored; only failures surface, through networkError.
    fun reportPost(postId: Int) = execute(api.reportPost(postId), {}, ::fail)

    fun blockAuthorOfPost(postId: Int) {
        val authorId = getPost(postId)?.authorId ?: return
        execute(api.blockUser(authorId), {
            // After the server confirms the block, every loaded post by that author is removed
            // locally.
            setPosts(posts.value.orEmpty().filter { it.authorId != authorId }.toTypedArray())
        }, ::fail)
    }

    fun canProceedUserAction(action: UserAction, postId: Int): Boolean {
        val post = getPost(postId) ?: return false
        // Unlocked posts are open to everyone. Locked ones need a saved user with isMember true,
        // so no saved user means false.
        return !post.isLocked() || userRepository.getUser()?.isMember == true
    }

    fun dismissErrorMessage() { networkError.value = null }
}

class MasterUpdatesViewModel(private val givenCategories: List<FeedCategory>?, private val userRepository: UserRepository) : ViewModel() {
    val activeFeed = MutableLiveData<UpdatesViewModel?>()
    val categories = MutableLiveData<List<FeedCategory>>()
    val indexOfSelectedCategory = MutableLiveData(0)
    val networkError = MutableLiveData<String?>()
    private val feeds = mutableMapOf<String, UpdatesViewModel>()

    fun reloadCategoriesAndData() {
        // Categories passed in through the factory skip the network call.
        if (givenCategories != null) return show(givenCategories)
        execute(ApiService.instance.categories(), ::show) { networkError.value = it.message }
    }

    private fun show(categories: List<FeedCategory>) {
        this.categories.value = categories
        // Keeps the current selection within range. Index 3 with two categories becomes 1. An
        // empty list gives -1, which getOrNull maps to a null activeFeed.
        switchSortOrder(minOf(indexOfSelectedCategory.value ?: 0, categories.size - 1))
        // Reloads the feed that is active after the switch.
        activeFeed.value?.loadPosts()
    }

    fun switchSortOrder(categoryIndex: Int) {
        indexOfSelectedCategory.value = categoryIndex
        // getOrPut reuses the cached model for that URL, so switching back keeps its posts and
        // paging state.
        activeFeed.value = categories.value?.getOrNull(categoryIndex)?.let { feeds.getOrPut(it.url) { UpdatesViewModel(it, userRepository) } }
    }

    fun canProceedToCreateNewPost() = userRepository.getUser()?.isMember == true

    fun dismissError() { networkError.value = null }
}

class MasterUpdatesViewModelFactory(private val categories: List<FeedCategory>? = null, private val userRepository: UserRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>) = MasterUpdatesViewModel(categories, userRepository) as T
}
