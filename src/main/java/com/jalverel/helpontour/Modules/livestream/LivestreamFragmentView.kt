package com.jalverel.helpontour.Modules.livestream

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ExoPlayer
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Models.Message
import org.jetbrains.anko.AnkoContext

class LivestreamFragmentView : FrameLayout(App.context) {
    var player: ExoPlayer? = null
    var commentsView: CommentsView? = null
    private lateinit var liveBadge: TextView
    private lateinit var viewersCount: TextView
    private lateinit var closeButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var errorMessage: TextView
    private lateinit var endedView: TextView

    fun createView(ui: AnkoContext<LivestreamFragment>): LivestreamFragmentView {
        val context = ui.ctx
        val surfaceView = SurfaceView(context)
        player = ExoPlayer.Builder(context).build().apply { setVideoSurfaceView(surfaceView) }
        liveBadge = TextView(context).apply { setBackgroundColor(Color.RED); setTextColor(Color.WHITE); setPadding(16, 8, 16, 8) }
        viewersCount = TextView(context).apply { setPadding(16, 8, 16, 8) }
        closeButton = Button(context).apply { text = "Close" }
        progressBar = ProgressBar(context)
        errorMessage = TextView(context).apply { setTextColor(Color.WHITE); visibility = View.GONE }
        endedView = TextView(context).apply { text = "The live stream has ended."; setTextColor(Color.WHITE); visibility = View.GONE }
        val videoArea = FrameLayout(context).apply {
            setBackgroundColor(Color.BLACK)
            addView(surfaceView)
            for (view in listOf(progressBar, errorMessage, endedView)) addView(view, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
        }
        val topBar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(liveBadge)
            addView(viewersCount, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(closeButton)
        }
        commentsView = CommentsView(context)
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(topBar)
            addView(videoArea, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(commentsView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        return this
    }

    fun setOnClose(onClose: () -> Unit) = closeButton.setOnClickListener { onClose() }

    fun setLiveBadgeText(text: String) {
        liveBadge.text = text
    }

    fun updateProgressBarVisibility(isVisible: Boolean) {
        progressBar.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun updateErrorMessage(message: String?) {
        errorMessage.text = message
        errorMessage.visibility = if (message == null) View.GONE else View.VISIBLE
    }

    fun updateEndedViewVisibility(isVisible: Boolean) {
        endedView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun updateViewersCount(count: Int) {
        viewersCount.text = "$count watching"
    }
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
            override fun afterTextChanged(text: Editable?) = onInputTextChanged(text.toString())
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    fun setOnInputTextChanged(onInputTextChanged: (String) -> Unit) {
        this.onInputTextChanged = onInputTextChanged
    }

    fun setOnSend(onSend: () -> Unit) = sendButton.setOnClickListener { onSend() }

    fun setSendButtonEnabled(isEnabled: Boolean) {
        sendButton.isEnabled = isEnabled
    }

    fun setInputTextEnabled(isEnabled: Boolean) {
        inputEditText.isEnabled = isEnabled
    }

    fun replaceInputTextValue(text: String, range: IntRange) {
        inputEditText.text.replace(range.first, range.last + 1, text)
    }
}

class LivestreamCommentsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items = listOf<Message>()
    private var displayLoadingCell = false
    private var onLongTap: (Message) -> Unit = {}

    fun setItems(items: List<Message>) {
        this.items = items
    }

    fun setDisplayLoadingCell(displayLoadingCell: Boolean) {
        this.displayLoadingCell = displayLoadingCell
    }

    fun setOnLongTap(onLongTap: (Message) -> Unit) {
        this.onLongTap = onLongTap
    }

    fun isLoadingCell(index: Int) = displayLoadingCell && index == items.size

    override fun getItemCount() = items.size + if (displayLoadingCell) 1 else 0

    override fun getItemViewType(position: Int) = if (isLoadingCell(position)) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        if (viewType == 1) ProgressBar(parent.context) else TextView(parent.context).apply { setPadding(16, 8, 16, 8) }
    ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = items.getOrNull(position) ?: return
        (holder.itemView as TextView).text = "${message.authorName}: ${message.text}"
        holder.itemView.setOnLongClickListener { onLongTap(message); true }
    }
}
