/*
 * Callback contracts for fetching a page of chat messages and for posting one. Both the list and
 * the message may arrive null, and failures carry an ApiError.
 */
package com.jalverel.helpontour.API.Requests

import com.jalverel.helpontour.API.ApiError
import com.jalverel.helpontour.Models.Message

class GetMessagesRequest {
    interface Completion {
        fun success(messages: List<Message>?, nextPageUrl: String?)
        fun failure(error: ApiError)
    }
}

class PostMessageRequest {
    interface Completion {
        fun success(message: Message?)
        fun failure(error: ApiError)
    }
}
