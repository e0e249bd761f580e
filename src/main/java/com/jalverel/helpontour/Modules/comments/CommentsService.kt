/*
 * Keeps the comment list stored under urlString in MessagesStore in step with paged history
 * requests and live pushes from an ActionCable subscription, and reports every change to the
 * listener. reloadHistory fetches the first page, replaces the stored list and records the link to
 * the next page. loadNextPage follows that link and appends older messages. appendNewMessage puts
 * a single message at the front. startToObserveMessageChanges installs the subscription handler,
 * and clear removes it, so the two are meant to be called in that order.
 */
package com.jalverel.helpontour.Modules.comments

import android.net.Uri
import com.jalverel.helpontour.API.ApiError
import com.jalverel.helpontour.API.CommentsNetworkService
import com.jalverel.helpontour.API.Requests.GetMessagesRequest
import com.jalverel.helpontour.API.Requests.PostMessageRequest
import com.jalverel.helpontour.Data.MessagesStore
import com.jalverel.helpontour.Extensions.withQueryParam
import com.jalverel.helpontour.Models.Message
import com.vinted.actioncable.client.kotlin.Subscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CommentsService(
        private val urlString: String,
        usernamesUrl: String?,
        private val subscription: Subscription,
        private val messagesStore: MessagesStore,
        private val pageSize: Int = 10
) {

    var listener: CommentsServiceListener? = null

    /**
     * Null means no further page is known, which is what isNextPageAvailable reports.
     */
    private var nextPageUrl: String? by NextPageUrlObservable(null, this)

    private val networkService = CommentsNetworkService(usernamesUrl)

    fun isNextPageAvailable(): Boolean {
        return nextPageUrl != null
    }

    fun clear() {
        // Once the handler is detached, pushes on the subscription no longer reach this service.
        subscription.onReceived = null
    }

    fun getMessages() = messagesStore.getMessages(urlString)

    fun reloadHistory() {
        // With the default pageSize of 10, the request URL is urlString with the query parameter
        // size=10 added.
        networkService.getMessages(getFirstPortionUrl(), object : GetMessagesRequest.Completion {
            override fun success(messages: List<Message>?, nextPageUrl: String?) {
                this@CommentsService.nextPageUrl = nextPageUrl
                // This replaces the whole stored list, and a null result is saved as an empty
                // list. The listener, however, receives the raw value, which may be null.
                messagesStore.saveMessages(urlString, messages ?: emptyList())
                listener?.commentsChanged(messages)
            }

            override fun failure(error: ApiError) {
                listener?.loadMessagesFailed(error)
            }
        })
    }

    fun startToObserveMessageChanges() {
        subscription.onReceived = { result ->
            try {
                CoroutineScope(Dispatchers.Default).launch {
                    ObserveMessageChange(result, this@CommentsService)
                }
            } catch (err: Throwable) {
                println("Error parsing chat message")
            }
        }
    }

    fun loadNextPage() {
        // The snapshot does two things: it returns early when there is no next page, and it lets
        // the response handler check whether nextPageUrl has changed since the request started.
        val nextPageUrlCopy = nextPageUrl ?: return
        networkService.getMessages(nextPageUrlCopy, object : GetMessagesRequest.Completion {
            override fun success(messages: List<Message>?, nextPageUrl: String?) {
                // Drop the response if the next page changed while it was loading
                if (this@CommentsService.nextPageUrl != nextPageUrlCopy) {
                    return
                }
                this@CommentsService.nextPageUrl = nextPageUrl
                appendPreviousMessages(messages)
            }

            override fun failure(error: ApiError) {
                listener?.loadMessagesFailed(error)
            }
        })
    }

    fun sendMessage(text: String, replyToMessageId: Int?, onSuccess: () -> Unit, onFailure: (ApiError) -> Unit) {
        // Empty text counts as a success without sending any request.
        if (text.isEmpty()) {
            onSuccess()
            return
        }
        networkService.postMessage(urlString, text, replyToMessageId, object : PostMessageRequest.Completion {
            override fun success(message: Message?) {
                onSuccess()
            }

            override fun failure(error: ApiError) {
                onFailure(error)
            }
        })
    }

    fun loadMentionNames(query: String, completion: (List<String>) -> Unit) {
        networkService.loadMentionNames(query, MentionNamesCompletion(completion))
    }

    private fun getFirstPortionUrl() = Uri.parse(urlString).withQueryParam("size", pageSize).toString()

    fun reportComment(commentId: Int, onSuccess: () -> Unit, onFailure: (ApiError) -> Unit) {
        networkService.postCommentReport(commentId, ReportCompletion(onSuccess, onFailure))
    }

    fun blockAuthorOfComment(userId: Int, onSuccess: () -> Unit, onFailure: (ApiError) -> Unit) {
        networkService.blockUser(userId, BlockUserCompletion(onSuccess, onFailure))
    }

    private fun appendPreviousMessages(messages: List<Message>?) {
        val oldMessages = messagesStore.getMessages(urlString) ?: emptyList()
        // The list is ordered newest first, so older pages go at the end. For example, a stored
        // list of [m3, m2] plus a page of [m1] becomes [m3, m2, m1].
        val fullList = oldMessages + (messages ?: emptyList<Message>())
        messagesStore.saveMessages(urlString, fullList)
        listener?.commentsChanged(fullList)
    }

    internal fun appendNewMessage(message: Message?) {
        // A null message leaves the store unchanged and does not notify the listener.
        if (message == null) return
        // A new message goes at the front. For example, adding m4 to [m3, m2, m1] gives [m4, m3,
        // m2, m1].
        val fullList = listOf(message) + (messagesStore.getMessages(urlString) ?: emptyList())
        messagesStore.saveMessages(urlString, fullList)
        listener?.commentsChanged(fullList)
    }
}
