/*
 * A FrameLayout that stacks a livestream banner above the post list, with the empty-feed label and
 * progress bar centered on top. Visibility flags are exposed as Boolean properties through one
 * delegate. Positions are translated between adapter rows and post indices using
 * adapter.headerCount, so callers work only with post indices.
 */
package com.jalverel.helpontour.Modules.Updates.views

import android.content.Context
import android.graphics.Color
import android.view.*
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.*
import androidx.recyclerview.widget.*
import com.jalverel.helpontour.Misc.RecyclerViewCellVisibilityManager
import java.lang.ref.WeakReference

class FeedView(context: Context, private val adapter: UpdatesAdapter) : FrameLayout(context) {
    /**
     * Red banner whose title the caller fills in through titleTV, followed by a fixed "Watch live"
     * label.
     */
    class WatchLivestreamView(context: Context) : LinearLayout(context) {
        val titleTV = TextView(context).apply { setTextColor(Color.WHITE) }

        init {
            setBackgroundColor(Color.RED)
            setPadding(24, 16, 24, 16)
            addView(titleTV, LayoutParams(0, WRAP_CONTENT, 1f))
            addView(TextView(context).apply { text = "Watch live"; setTextColor(Color.WHITE) })
        }
    }

    val watchLivestreamView = WatchLivestreamView(context)
    private val layoutManager = LinearLayoutManager(context)
    private val recyclerView = RecyclerView(context).also { it.layoutManager = layoutManager; it.adapter = adapter }
    private val noPostsLabel = TextView(context).apply { text = "No posts yet." }
    private val progressBar = ProgressBar(context)

    /**
     * Reading reports whether the view is VISIBLE. Writing false sets GONE, so the view also stops
     * taking space.
     */
    var noPostsLabelVisible by visibilityOf(noPostsLabel)
    var progressBarVisible by visibilityOf(progressBar)
    var livestreamBadgeVisible by visibilityOf(watchLivestreamView)

    init {
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(watchLivestreamView)
            addView(recyclerView, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        })
        addView(noPostsLabel, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        addView(progressBar, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        // Banner and label start hidden; the progress bar stays visible until a caller hides it.
        livestreamBadgeVisible = false
        noPostsLabelVisible = false
    }

    private fun visibilityOf(view: View) = object : kotlin.properties.ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: kotlin.reflect.KProperty<*>) = view.visibility == View.VISIBLE
        override fun setValue(thisRef: Any, property: kotlin.reflect.KProperty<*>, value: Boolean) {
            view.visibility = if (value) View.VISIBLE else View.GONE
        }
    }

    fun setOnCellDisplayed(onCellDisplayed: (Int) -> Unit) =
        RecyclerViewCellVisibilityManager(WeakReference(recyclerView)).setOnCellDisplayed { onCellDisplayed(it - adapter.headerCount) }

    fun setOnWatchLivestream(onWatchLivestream: () -> Unit) = watchLivestreamView.setOnClickListener { onWatchLivestream() }

    /**
     * Adds the header rows back and puts that post at the top of the list.
     */
    fun scrollToPosition(index: Int) = layoutManager.scrollToPositionWithOffset(index + adapter.headerCount, 0)

    fun scrollToHideLoadingCellIfVisisble() {
        // Scrolls up by the loading row's height. If that row is not laid out, findViewByPosition
        // returns null and nothing moves.
        if (adapter.displayLoadingCell) layoutManager.findViewByPosition(adapter.itemCount - 1)?.let { recyclerView.scrollBy(0, -it.height) }
    }
}
