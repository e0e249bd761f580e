/*
 * Builds the livestream screen in code: a header row with the live badge, viewer count and close
 * button, a black video area with centred overlays, and a CommentsView below.
 * LivestreamFragmentView creates its ExoPlayer and CommentsView only inside createView, so both
 * stay null until that call. CommentsView sends every text edit to one callback and lets callers
 * replace a range of the input. LivestreamCommentsAdapter shows messages plus an optional loading
 * cell at the end, and its setters do not refresh the list, so callers must call
 * notifyDataSetChanged.
 */
package com.jalverel.helpontour.Modules.livestream

import android.content.Context
import android.graphics.Color
import android.text.*
import android.view.*
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.*
import androidx.recyclerview.widget.*
import com.google.android.exoplayer2.ExoPlayer
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Models.Message
import org.jetbrains.anko.AnkoContext

class LivestreamFragmentView : FrameLayout(App.context) {
    var player: ExoPlayer? = null
    var commentsView: CommentsView? = null
    private val liveBadge = TextView(context).apply { setBackgroundColor(Color.RED); setTextColor(Color.WHITE) }
    private val viewersCount = TextView(context)
    private val closeButton = Button(context).apply { text = "Close" }
    private val progressBar = ProgressBar(context)
    private val errorMessage = TextView(context).apply { setTextColor(Color.WHITE) }
    /**
     * The ended message stays hidden until updateEndedViewVisibility(true). The progress bar and
     * the error text start visible, though the error text starts empty.
     */
    private val endedView = TextView(context).apply { text = "The live stream has ended."; setTextColor(Color.WHITE); visibility = GONE }

    fun createView(ui: AnkoContext<LivestreamFragment>): LivestreamFragmentView {
        val surfaceView = SurfaceView(ui.ctx)
        // The player only gets its output surface here. Setting a media item and preparing are
        // left to whoever holds player.
        player = ExoPlayer.Builder(ui.ctx).build().apply { setVideoSurfaceView(surfaceView) }
        commentsView = CommentsView(ui.ctx)
        setBackgroundColor(Color.WHITE)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply {
                addView(liveBadge)
                addView(viewersCount, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(closeButton)
            })
            addView(FrameLayout(context).apply {
                setBackgroundColor(Color.BLACK)
                addView(surfaceView)
                for (view in listOf(progressBar, errorMessage, endedView)) addView(view, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
            }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(commentsView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        return this
    }

    fun setOnClose(onClose: () -> Unit) = closeButton.setOnClickListener { onClose() }

    fun setLiveBadgeText(text: String) { liveBadge.text = text }

    fun updateProgressBarVisibility(isVisible: Boolean) { progressBar.visibility = if (isVisible) VISIBLE else GONE }

    fun updateErrorMessage(message: String?) { errorMessage.text = message }

    fun updateEndedViewVisibility(isVisible: Boolean) { endedView.visibility = if (isVisible) VISIBLE else GONE }

    /**
     * For example, a count of 3 shows "3 watching".
     */
    fun updateViewersCount(count: Int) { viewersCount.text = "$count watching" }
}

class CommentsView(context: Context) : LinearLayout(context) {
    val recyclerView = RecyclerView(context).apply { layoutManager = LinearLayoutManager(context) }
    val inputEditText = EditText(context).apply { hint = "Write a comment" }
    private val sendButton = Button(context).apply { text = "Send" }
    private var onInputTextChanged: (String) -> Unit = {}

    init {
        orientation = VERTICAL
        addView(recyclerView, LayoutParams(MATCH_PARENT, 0, 1f))
        addView(LinearLayout(context).apply {
            addView(inputEditText, LayoutParams(0, WRAP_CONTENT, 1f))
            addView(sendButton)
        })
        inputEditText.addTextChangedListener(object : TextWatcher {
            // This fires after every change with the full current text, including changes made by
            // replaceInputTextValue.
            override fun afterTextChanged(text: Editable?) = onInputTextChanged(text.toString())
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setOnInputTextChanged(onInputTextChanged: (String) -> Unit) { this.onInputTextChanged = onInputTextChanged }

    fun setOnSend(onSend: () -> Unit) = sendButton.setOnClickListener { onSend() }

    fun setSendButtonEnabled(isEnabled: Boolean) { sendButton.isEnabled = isEnabled }

    fun setInputTextEnabled(isEnabled: Boolean) { inputEditText.isEnabled = isEnabled }

    fun replaceInputTextValue(text: String, range: IntRange) {
        // IntRange is inclusive but replace takes an exclusive end, hence the +1. So 3 until 6
        // replaces indices 3 to 5, and 0 until 0 (last is -1) removes nothing and inserts at 0.
        inputEditText.text.replace(range.first, range.last + 1, text)
    }
}

class LivestreamCommentsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = listOf<Message>()
    private var displayLoadingCell = false
    private var onLongTap: (Message) -> Unit = {}

    fun setItems(items: List<Message>) { this.items = items }

    fun setDisplayLoadingCell(displayLoadingCell: Boolean) { this.displayLoadingCell = displayLoadingCell }

    fun setOnLongTap(onLongTap: (Message) -> Unit) { this.onLongTap = onLongTap }

    /**
     * The loading cell sits right after the items. With 10 messages it is index 10, and
     * getItemCount returns 11.
     */
    fun isLoadingCell(index: Int) = displayLoadingCell && index == items.size

    override fun getItemCount() = items.size + if (displayLoadingCell) 1 else 0

    override fun getItemViewType(position: Int) = if (isLoadingCell(position)) 1 else 0

    /**
     * View type 1 gets a ProgressBar, and every other type gets a TextView, which onBindViewHolder
     * casts to.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        if (viewType == 1) ProgressBar(parent.context) else TextView(parent.context)
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The loading cell has no message, so getOrNull returns null and binding stops here.
        val message = items.getOrNull(position) ?: return
        (holder.itemView as TextView).text = "${message.authorName}: ${message.text}"
        // Returning true consumes the long press.
        holder.itemView.setOnLongClickListener { onLongTap(message); true }
    }
}
