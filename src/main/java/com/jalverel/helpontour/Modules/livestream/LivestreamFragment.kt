/*
 * Shows a livestream screen with its live chat. The fragment reads a Livestream from its
 * arguments, builds a LivestreamViewModel from its playback URL and chat, and subscribes to the
 * ActionCable "MessagesChannel" for that chat. Observers are added in onCreate, before the view
 * exists, so each one reaches the view through a nullable reference and does nothing until
 * onCreateView has built it. Typing, sending, closing and reaching the loading cell are passed to
 * the view model, and its LiveData updates flow back into the comments adapter and the view.
 * onDestroy undoes what onCreate set up: the player, the socket subscription and the
 * keep-screen-on flag.
 */
package com.jalverel.helpontour.Modules.livestream

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Data.InMemoryMessagesStore
import com.jalverel.helpontour.Misc.RecyclerViewCellVisibilityManager
import com.jalverel.helpontour.Models.Livestream
import com.jalverel.helpontour.Modules.navigation.NavigationChildFragment
import com.jalverel.helpontour.Utils
import com.vinted.actioncable.client.kotlin.Channel
import com.vinted.actioncable.client.kotlin.Subscription
import org.jetbrains.anko.AnkoContext
import java.lang.ref.WeakReference

/**
 * Build this fragment with create(), which sets the livestream argument.
 */
class LivestreamFragment
	: NavigationChildFragment()
{

	// Read from the arguments on every access, so requireArguments throws if the fragment was not
	// built through create().
	private val initialLivestream: Livestream
		get() = requireArguments().getSerializable(livestreamArgumentId) as Livestream

	val playbackUrl: Uri
		get() {
			return Uri.parse(initialLivestream.playbackUrl)
		}

	lateinit var viewModel: LivestreamViewModel
	var onClose = {}

	private var livestreamFragmentView: LivestreamFragmentView? = null
	private val adapter = LivestreamCommentsAdapter()
	private var subscription: Subscription? = null
	private val actionCableManager = App.actionCableManager

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The subscription may be null when the livestream has no chat; onDestroy removes it only
		// when it exists.
		subscription = subscribeToSockets()
		viewModel = ViewModelProviders.of(this, LivestreamViewModelFactory(playbackUrl, initialLivestream.id, initialLivestream.chat!!.id, initialLivestream.chat!!.messagesUrl, InMemoryMessagesStore())).get(LivestreamViewModel::class.java)
		// State is reset and observers are attached before message observation starts, so the
		// first message updates reach the adapter.
		viewModel.resetState()
		addObservers()
		viewModel.startToObserveMessageChanges()
		// Keeps the screen on while the stream is open; onDestroy clears the flag again.
		activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}

	override fun onDestroy() {
		super.onDestroy()

		livestreamFragmentView?.player?.release()
		// Removing the subscription from the shared consumer stops chat events for this chat after
		// the fragment is destroyed.
		subscription?.let { actionCableManager.consumer.subscriptions.remove(it) }
		activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}

	override fun onResume() {
		super.onResume()

		// Runs on every resume, including the first one right after onCreate, so history is
		// refreshed after returning to the screen.
		viewModel.reloadHistory()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		livestreamFragmentView = LivestreamFragmentView().createView(AnkoContext.create(inflater.context, this)).apply {
			commentsView?.recyclerView?.adapter = adapter
		}

		// Holds the recycler view weakly, so the manager does not keep a destroyed view alive.
		cellVisibilityManager = RecyclerViewCellVisibilityManager(
			WeakReference(livestreamFragmentView?.commentsView?.recyclerView)
		)

		// Load the next page once the loading cell becomes visible
		cellVisibilityManager.setOnCellDisplayed { index ->
			if (adapter.isLoadingCell(index))
				// Paging is driven by visibility: the next page loads only when the adapter's
				// loading cell scrolls into view.
				viewModel.loadNextPage()
		}

		livestreamFragmentView
			?.commentsView
			?.setOnInputTextChanged {
				viewModel.onInputTextChanged(it)
			}

		livestreamFragmentView
			?.commentsView
			?.setOnSend {
				viewModel.sendMessage()
			}

		livestreamFragmentView
			?.setOnClose {
				onClose()
			}

		// Falls back to "Live Now" when the livestream has no status title.
		livestreamFragmentView
			?.setLiveBadgeText(initialLivestream.liveStatusTitle ?: "Live Now")

		return livestreamFragmentView
	}

	private lateinit var cellVisibilityManager: RecyclerViewCellVisibilityManager

	private fun addObservers() {
		// Returns null until onCreateView has built the view, so the view model has to handle a
		// missing player.
		viewModel.getPlayer = {
			livestreamFragmentView?.player
		}

		viewModel.comments.observe(this, Observer {
			adapter.setItems(it ?: listOf())
			// Every comments update replaces the whole list and redraws all rows.
			adapter.notifyDataSetChanged()
		})

		viewModel.isNextPageActivityIndicatorVisible().observe(this, Observer {
			adapter.setDisplayLoadingCell(it ?: false)
			adapter.notifyDataSetChanged()
		})

		viewModel.isProgressBarVisible().observe(this, Observer {
			livestreamFragmentView?.updateProgressBarVisibility(it)
		})

		viewModel.isPauseMessageVisible().observe(this, Observer {
			if (it)
				livestreamFragmentView?.updateErrorMessage("Live stream paused.")
			else
				livestreamFragmentView?.updateErrorMessage(null)
		})

		viewModel.isLivestreamEnded().observe(this, Observer {
			livestreamFragmentView?.updateEndedViewVisibility(it)

			if (it == true) {
				Utils.hideKeyboard(context, livestreamFragmentView?.commentsView?.inputEditText)
			}
		})

		viewModel.alertError.observe(this, Observer {
			if (it != null) {
				Utils.displayDialog(requireContext(), it, {})
			}
		})

		viewModel.isSendButtonEnabled().observe(this, Observer {
			// A null value leaves sending enabled, as the text input observer below does for
			// typing.
			livestreamFragmentView?.commentsView?.setSendButtonEnabled(it ?: true)
		})

		viewModel.isTextInputEnabled().observe(this, Observer {
			livestreamFragmentView?.commentsView?.setInputTextEnabled(it ?: true)
		})

		viewModel.replaceInputValue = { text, range ->
			livestreamFragmentView?.commentsView?.replaceInputTextValue(text, range)
		}

		// Position 0 is treated as the latest comment, so the list is shown newest first.
		viewModel.scrollToLastComment = {
			livestreamFragmentView?.commentsView?.recyclerView?.scrollToPosition(0)
		}

		viewModel.viewersCount.observe(this, Observer {
			livestreamFragmentView?.updateViewersCount(it ?: 0)
		})
	}

	private fun subscribeToSockets(): Subscription? {
		// Returns null without subscribing when the livestream has no chat.
		val chatId = initialLivestream.chat?.id ?: return null

		return actionCableManager.consumer.subscriptions.create(Channel("MessagesChannel", mapOf("chat_id" to chatId)))
	}

	companion object {

		private const val livestreamArgumentId = "livestreamArgumentId"

		fun create(livestream: Livestream): LivestreamFragment {
			val args = Bundle()
			args.putSerializable(livestreamArgumentId, livestream)

			return LivestreamFragment().apply {
				arguments = args
			}
		}
	}

}
