/*
 * RecyclerView adapter that builds every row in code. Rows are an optional single header, then one
 * row per post, then an optional loading row. Each data setter triggers notifyDataSetChanged, so
 * every change rebinds the whole list. Tap callbacks default to no-ops until the owner sets them,
 * and each report a post id or an index, never a view.
 */
package com.jalverel.helpontour.Modules.Updates.views

import android.graphics.Color
import android.view.*
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.jalverel.helpontour.Models.*

class UpdatesAdapter(
    private val isCommunityBoard: Boolean,
    private val displayViewCommentsButton: Boolean,
    private val displaySortOrders: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Like the other setters below, assigning this triggers a full rebind.
    var categories: List<FeedCategory>? = null
        set(value) { field = value; notifyDataSetChanged() }
    var selectedCategoryIndex: Int? = null
        set(value) { field = value; notifyDataSetChanged() }
    var posts: Array<Post> = arrayOf()
        set(value) { field = value; notifyDataSetChanged() }
    var displayLoadingCell = false
        set(value) { field = value; notifyDataSetChanged() }
    // One header row holds the new-post button and/or the category buttons; it exists when either
    // is shown.
    val headerCount get() = if (isCommunityBoard || displaySortOrders) 1 else 0

    private var onTap: (Int, Int) -> Unit = { _, _ -> }
    private var onLinkTap: (String) -> Unit = {}
    private var onLikeTap: (Int) -> Unit = {}
    private var onViewCommentButtonTap: (Int) -> Unit = {}
    private var onCreateNewPostTap: () -> Unit = {}
    private var onChangeSortOrder: (Int) -> Unit = {}
    private var onOpenProfile: (Int) -> Unit = {}
    private var onMoreButtonTap: (Int) -> Unit = {}
    private var onLockedTextImageTap: () -> Unit = {}

    fun setOnTap(callback: (Int, Int) -> Unit) { onTap = callback }
    fun setOnLinkTap(callback: (String) -> Unit) { onLinkTap = callback }
    fun setOnLikeTap(callback: (Int) -> Unit) { onLikeTap = callback }
    fun setOnViewCommentButtonTap(callback: (Int) -> Unit) { onViewCommentButtonTap = callback }
    fun setOnCreateNewPostTap(callback: () -> Unit) { onCreateNewPostTap = callback }
    fun setOnChangeSortOrder(callback: (Int) -> Unit) { onChangeSortOrder = callback }
    fun setOnOpenProfile(callback: (Int) -> Unit) { onOpenProfile = callback }
    fun setOnMoreButtonTap(callback: (Int) -> Unit) { onMoreButtonTap = callback }
    fun setOnLockedTextImageTap(callback: () -> Unit) { onLockedTextImageTap = callback }

    // Example: a header, 5 posts and the loading row make 1 + 5 + 1 = 7 rows.
    override fun getItemCount() = headerCount + posts.size + if (displayLoadingCell) 1 else 0

    // Type 0 covers the header and post rows, and type 1 the loading row. In the example above,
    // position 6 is type 1.
    override fun getItemViewType(position: Int) = if (position < headerCount + posts.size) 0 else 1

    // Loading rows are a bare ProgressBar; other rows are a vertical LinearLayout filled in at
    // bind time.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        if (viewType == 1) ProgressBar(parent.context)
        else LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loading row is not a LinearLayout, so it is left as created.
        val cell = holder.itemView as? LinearLayout ?: return
        // Recycled rows still hold the previous views, so the cell is emptied before it is
        // rebuilt.
        cell.removeAllViews()
        val context = cell.context
        fun button(text: String, onClick: () -> Unit) = Button(context).also { it.text = text; it.setOnClickListener { onClick() } }
        fun label(text: String?, onClick: (() -> Unit)? = null) =
            TextView(context).also { it.text = text; if (onClick != null) it.setOnClickListener { onClick() } }
        if (position < headerCount) {
            if (isCommunityBoard) cell.addView(button("New post") { onCreateNewPostTap() })
            if (displaySortOrders) cell.addView(LinearLayout(context).apply {
                categories.orEmpty().forEachIndexed { index, category ->
                    addView(button(category.name) { onChangeSortOrder(index) }.apply { isEnabled = index != selectedCategoryIndex })
                }
            })
            return
        }
        // Post index is the row position minus the header rows.
        val post = posts[position - headerCount]
        cell.addView(LinearLayout(context).apply {
            // The author-name tap reports the post's id, not authorId.
            addView(label(post.authorName) { onOpenProfile(post.id) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(button("More") { onMoreButtonTap(post.id) })
        })
        // Locked posts show a tappable members-only notice in place of their text; the link and
        // media below still appear.
        if (post.isLocked()) cell.addView(label("This post is for members only.") { onLockedTextImageTap() })
        else cell.addView(label(post.text))
        post.link?.let { link -> cell.addView(label(link) { onLinkTap(link) }.apply { setTextColor(Color.BLUE) }) }
        post.media.orEmpty().forEachIndexed { index, media ->
            cell.addView(label(if (media.isVideoPost) "Play video" else "Photo") { onTap(post.id, index) }.apply {
                setBackgroundColor(Color.DKGRAY)
                setTextColor(Color.WHITE)
                setPadding(24, 48, 24, 48)
            })
        }
        cell.addView(LinearLayout(context).apply {
            // Shows the like state with the count, e.g. "Liked (12)".
            addView(button("${if (post.liked) "Liked" else "Like"} (${post.likesCount})") { onLikeTap(post.id) })
            if (displayViewCommentsButton) addView(button("Comments") { onViewCommentButtonTap(post.id) })
        })
    }
}
