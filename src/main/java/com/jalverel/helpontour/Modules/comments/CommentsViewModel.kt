/*
 * Holds the state of a comments screen and hands the work to a CommentsService built for one chat.
 * Construction opens an ActionCable subscription to the chat's message channel and registers this
 * object as the service's listener. Comments, load errors and next-page availability therefore
 * come back through the listener methods into LiveData. updateInputState derives the input state
 * from isInputOpen, the sending flag and the current text. The view receives text replacements and
 * scroll requests through two replaceable lambdas.
 */
package com.jalverel.helpontour.Modules.comments

import androidx.lifecycle.*
import com.jalverel.helpontour.API.ApiError
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Data.MessagesStore
import com.jalverel.helpontour.Models.Message
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.vinted.actioncable.client.kotlin.Channel

open class CommentsViewModel(chatId: Int, messagesUrl: String, messagesStore: MessagesStore) : ViewModel(), CommentsServiceListener {
    private val subscriptions = App.actionCableManager.consumer.subscriptions
    private val subscription = subscriptions.create(Channel("MessagesChannel", mapOf("chat_id" to chatId)))
    private val commentsService = CommentsService(
        messagesUrl, "${AppConfiguration.shared.baseUrl}/api/chats/$chatId/usernames", subscription, messagesStore
    ).also { it.listener = this }

    val comments = MutableLiveData<List<Message>?>()
    val alertError = MutableLiveData<String?>()
    var replaceInputValue: (String, IntRange) -> Unit = { _, _ -> }
    var scrollToLastComment: () -> Unit = {}
    private val nextPageActivityIndicatorVisible = MutableLiveData(false)
    private val sendButtonEnabled = MutableLiveData(false)
    private val textInputEnabled = MutableLiveData(true)
    private var inputText = ""
    private var isSending = false
    /**
     * Subclasses override this to close the input, and they must call updateInputState after it
     * changes.
     */
    protected open val isInputOpen get() = true

    fun isNextPageActivityIndicatorVisible(): LiveData<Boolean> = nextPageActivityIndicatorVisible
    fun isSendButtonEnabled(): LiveData<Boolean> = sendButtonEnabled
    fun isTextInputEnabled(): LiveData<Boolean> = textInputEnabled

    protected fun updateInputState() {
        textInputEnabled.value = isInputOpen
        // Sending needs an open input, no send in progress and non-blank text, so text made only
        // of spaces keeps the button disabled.
        sendButtonEnabled.value = isInputOpen && !isSending && inputText.isNotBlank()
    }

    fun resetState() {
        alertError.value = null
        isSending = false
        updateInputState()
    }

    fun startToObserveMessageChanges() = commentsService.startToObserveMessageChanges()
    fun reloadHistory() = commentsService.reloadHistory()
    fun loadNextPage() = commentsService.loadNextPage()

    fun onInputTextChanged(text: String) {
        inputText = text
        updateInputState()
        // For "hi @ab", mentionStart is 3 and query is "ab". With no '@', mentionStart is -1 and
        // substring(0) returns the whole text, which the next check rejects.
        val mentionStart = text.lastIndexOf('@')
        val query = text.substring(mentionStart + 1)
        if (mentionStart < 0 || query.isEmpty() || query.contains(' ')) return
        // The completion replaces the mention only on a single match and only if the text is
        // unchanged; a match "abc" replaces range 3 until 6 with "@abc ". The new query then ends
        // in a space, so the text-change callback that follows does not search again.
        commentsService.loadMentionNames(query) { names ->
            if (names.size == 1 && inputText == text) replaceInputValue("@${names[0]} ", mentionStart until text.length)
        }
    }

    fun sendMessage() {
        val text = inputText
        // Setting isSending first disables the send button until one of the callbacks runs, which
        // prevents a second tap from sending twice.
        isSending = true
        updateInputState()
        commentsService.sendMessage(text, null, {
            isSending = false
            inputText = ""
            updateInputState()
            replaceInputValue("", 0 until text.length)
            scrollToLastComment()
        }, {
            isSending = false
            updateInputState()
            alertError.value = it.message
        })
    }

    fun reportComment(message: Message, onReported: () -> Unit) =
        commentsService.reportComment(message.id, onReported) { alertError.value = it.message }

    fun blockAuthorOfComment(message: Message) =
        commentsService.blockAuthorOfComment(message.authorId, ::reloadHistory) { alertError.value = it.message }

    /**
     * postValue lets the service call these from any thread, and observers receive the value later
     * on the main thread.
     */
    override fun commentsChanged(messages: List<Message>?) = comments.postValue(messages)
    override fun loadMessagesFailed(error: ApiError) = alertError.postValue(error.message)
    override fun nextPageAvailabilityChanged(isAvailable: Boolean) = nextPageActivityIndicatorVisible.postValue(isAvailable)

    override fun onCleared() {
        commentsService.clear()
        subscriptions.remove(subscription)
    }
}
