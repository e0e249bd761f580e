/*
 * Declares callback interfaces for fetching a livestream and its viewer stats. It also has small
 * adapters that turn a Completion into the plain function types that execute expects. Each handler
 * only forwards its argument to the wrapped completion, so pairing a success handler and an error
 * handler built on the same completion sends both outcomes to one object.
 */
package com.jalverel.helpontour.API.Requests.livestream

import com.jalverel.helpontour.API.ApiError
import com.jalverel.helpontour.Models.*

interface LivestreamRequest {
    fun fetch(completion: Completion)

    interface Completion {
        fun success(livestream: Livestream)
        fun failure(error: ApiError)
    }
}

interface LivestreamStatsRequest {
    fun fetch(completion: Completion)

    interface Completion {
        fun success(stats: LivestreamStats)
        fun failure(error: ApiError)
    }
}

/**
 * Pair with a LivestreamFetchErrorHandler on the same completion when calling execute, so both
 * outcomes reach it.
 */
class LivestreamFetchSuccessHandler(private val completion: LivestreamRequest.Completion) : (Livestream) -> Unit {
    override fun invoke(livestream: Livestream) = completion.success(livestream)
}

class LivestreamFetchErrorHandler(private val completion: LivestreamRequest.Completion) : (ApiError) -> Unit {
    override fun invoke(error: ApiError) = completion.failure(error)
}

class LivestreamStatsFetchSuccessHandler(private val completion: LivestreamStatsRequest.Completion) : (LivestreamStats) -> Unit {
    override fun invoke(stats: LivestreamStats) = completion.success(stats)
}

class LivestreamStatsFetchErrorHandler(private val completion: LivestreamStatsRequest.Completion) : (ApiError) -> Unit {
    override fun invoke(error: ApiError) = completion.failure(error)
}
