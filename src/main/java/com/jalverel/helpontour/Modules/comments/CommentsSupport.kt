/*
 * Helpers that CommentsService uses to notify its listener and to wrap callbacks. A delegate
 * reports next-page availability whenever the next-page URL is assigned. A handler turns a pushed
 * payload into a Message. Small holders keep the mention, report and block callbacks.
 */
package com.jalverel.helpontour.Modules.comments

import com.google.gson.*
import com.jalverel.helpontour.API.ApiError
import com.jalverel.helpontour.Models.Message
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

interface CommentsServiceListener {
    fun commentsChanged(messages: List<Message>?)
    fun loadMessagesFailed(error: ApiError)
    fun nextPageAvailabilityChanged(isAvailable: Boolean)
}

class NextPageUrlObservable(initial: String?, private val service: CommentsService) : ObservableProperty<String?>(initial) {
    override fun afterChange(property: KProperty<*>, oldValue: String?, newValue: String?) {
        // This runs after every assignment, even one that leaves the value unchanged. A null URL
        // reports false.
        service.listener?.nextPageAvailabilityChanged(newValue != null)
    }
}

class ObserveMessageChange(result: Any?, service: CommentsService) {
    init {
        // A result that is not a JsonElement is passed on as null.
        service.appendNewMessage((result as? JsonElement)?.let { Gson().fromJson(it, Message::class.java) })
    }
}

class MentionNamesCompletion(private val completion: (List<String>) -> Unit) : (List<String>) -> Unit {
    override fun invoke(names: List<String>) = completion(names)
}

class ReportCompletion(val onSuccess: () -> Unit, val onFailure: (ApiError) -> Unit)

class BlockUserCompletion(val onSuccess: () -> Unit, val onFailure: (ApiError) -> Unit)
