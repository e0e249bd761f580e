/*
 * Fetches statistics for one livestream id from api/livestreams/{id}/stats. fetch builds the call
 * through the shared NetworkService and passes it to execute with success and error handlers that
 * wrap the same completion.
 */
package com.jalverel.helpontour.API.Requests.livestream

import com.jalverel.helpontour.API.NetworkService
import com.jalverel.helpontour.API.execute
import com.jalverel.helpontour.API.Requests.livestream.LivestreamStatsRequest.Completion
import com.jalverel.helpontour.Models.LivestreamStats
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

class LivestreamStatsRequestImpl(private val id: Int) : LivestreamStatsRequest {

    interface Service {
        @GET("api/livestreams/{id}/stats")
        fun execute(@Path("id") id: Int): Call<LivestreamStats>
    }

    /**
     * Defaults to the lazily created shared instance and can be replaced because it is a var.
     */
    var networkService = NetworkService.instance

    override fun fetch(completion: Completion) {
        // A new service proxy is created on each fetch, but the Retrofit instance is reused.
        val call = networkService.buildServiceProvider().create(Service::class.java)
            .execute(id)
        val livestreamStatsFetchSuccessHandler = LivestreamStatsFetchSuccessHandler(completion)
        val livestreamStatsFetchErrorHandler = LivestreamStatsFetchErrorHandler(completion)
        execute(call, livestreamStatsFetchSuccessHandler, livestreamStatsFetchErrorHandler)
    }

}
