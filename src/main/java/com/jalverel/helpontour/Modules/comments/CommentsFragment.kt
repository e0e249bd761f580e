/*
 * Shows a chat's comments with an input box by wiring a CommentsViewModel to a CommentsView and a
 * LivestreamCommentsAdapter. onCreate builds the view model from the Chat argument and observes
 * its LiveData. It also gives the view model callbacks that reach the view through the nullable
 * commentsView field. onCreateView then creates that view and routes typing, sending and the
 * list's loading cell back to the view model. Each onResume reloads the history.
 */
package com.jalverel.helpontour.Modules.comments

import android.app.AlertDialog
import android.os.Bundle
import android.view.*
import androidx.lifecycle.*
import com.jalverel.helpontour.Data.InMemoryMessagesStore
import com.jalverel.helpontour.Misc.RecyclerViewCellVisibilityManager
import com.jalverel.helpontour.Models.Chat
import com.jalverel.helpontour.Modules.livestream.*
import com.jalverel.helpontour.Modules.navigation.NavigationChildFragment
import com.jalverel.helpontour.Utils
import java.lang.ref.WeakReference

class CommentsFragment : NavigationChildFragment() {
    /**
     * This reads the arguments on every access, so the fragment must be built through create.
     */
    private val chat get() = requireArguments().getSerializable(CHAT_ARGUMENT_ID) as Chat
    lateinit var viewModel: CommentsViewModel
    private val adapter = LivestreamCommentsAdapter()
    private var commentsView: CommentsView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The factory runs only when this fragment has no CommentsViewModel stored yet; otherwise
        // get returns the existing one.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = CommentsViewModel(chat.id, chat.messagesUrl, InMemoryMessagesStore()) as T
        }).get(CommentsViewModel::class.java)
        // Clears a leftover error and sending flag and recomputes the input state, so a reused
        // view model starts clean.
        viewModel.resetState()
        viewModel.comments.observe(this) {
            adapter.setItems(it ?: listOf())
            adapter.notifyDataSetChanged()
        }
        viewModel.isNextPageActivityIndicatorVisible().observe(this) {
            adapter.setDisplayLoadingCell(it)
            adapter.notifyDataSetChanged()
        }
        viewModel.alertError.observe(this) { if (it != null) Utils.displayDialog(requireContext(), it) {} }
        viewModel.isSendButtonEnabled().observe(this) { commentsView?.setSendButtonEnabled(it) }
        // These lambdas go through commentsView, which is null before onCreateView, so calls made
        // earlier have no effect.
        viewModel.replaceInputValue = { text, range -> commentsView?.replaceInputTextValue(text, range) }
        // Comments are listed newest first, so position 0 holds the latest one.
        viewModel.scrollToLastComment = { commentsView?.recyclerView?.scrollToPosition(0) }
        viewModel.startToObserveMessageChanges()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): CommentsView {
        navigationTitleWithParams = TitleWithParams("Comments", null)
        // Item 0 reports the comment and confirms with a dialog. Item 1 blocks the author, and on
        // success the view model reloads the history.
        adapter.setOnLongTap { message ->
            AlertDialog.Builder(context).setItems(arrayOf("Report comment", "Block author")) { _, which ->
                if (which == 0) viewModel.reportComment(message) { Utils.displayDialog(requireContext(), "The comment was reported.") {} }
                else viewModel.blockAuthorOfComment(message)
            }.show()
        }
        return CommentsView(inflater.context).also { view ->
            commentsView = view
            view.recyclerView.adapter = adapter
            view.setOnInputTextChanged(viewModel::onInputTextChanged)
            view.setOnSend(viewModel::sendMessage)
            // The loading cell comes after every loaded comment, so it appears only once the user
            // has scrolled past them all, and that triggers the next page.
            RecyclerViewCellVisibilityManager(WeakReference(view.recyclerView)).setOnCellDisplayed {
                if (adapter.isLoadingCell(it)) viewModel.loadNextPage()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.reloadHistory()
    }

    companion object {
        private const val CHAT_ARGUMENT_ID = "chatArgumentId"

        fun create(chat: Chat) = CommentsFragment().apply { arguments = Bundle().apply { putSerializable(CHAT_ARGUMENT_ID, chat) } }
    }
}
