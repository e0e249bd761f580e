/*
 * Adapts the comment screen's completion interfaces to ApiService calls. Every call is routed
 * through execute, so results arrive on the main thread. The usernames URL is optional; without
 * it, mention lookups simply return nothing.
 */
package com.jalverel.helpontour.API

import com.jalverel.helpontour.API.Requests.*
import com.jalverel.helpontour.Modules.comments.*

class CommentsNetworkService(private val usernamesUrl: String?) {
    private val api get() = ApiService.instance

    fun getMessages(url: String, completion: GetMessagesRequest.Completion) =
        execute(api.messages(url), { completion.success(it.items, it.nextPageUrl) }, completion::failure)

    fun postMessage(url: String, text: String, replyToMessageId: Int?, completion: PostMessageRequest.Completion) =
        execute(api.postMessage(url, NewMessage(text, replyToMessageId)), completion::success, completion::failure)

    fun loadMentionNames(query: String, completion: MentionNamesCompletion) {
        // With no usernames URL, the completion runs at once on the calling thread with an empty
        // list. Lookup failures also give an empty list, never an error.
        val url = usernamesUrl ?: return completion(emptyList())
        execute(api.usernames(url, query), completion) { completion(emptyList()) }
    }

    fun postCommentReport(commentId: Int, completion: ReportCompletion) =
        execute(api.reportComment(commentId), { completion.onSuccess() }, completion.onFailure)

    fun blockUser(userId: Int, completion: BlockUserCompletion) =
        execute(api.blockUser(userId), { completion.onSuccess() }, completion.onFailure)
}
