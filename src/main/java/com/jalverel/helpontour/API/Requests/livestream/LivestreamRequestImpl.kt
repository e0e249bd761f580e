/*
 * Fetches one livestream by path suffix. fetch builds a call to api/livestreams/{pathSuffix}
 * through the shared NetworkService, then passes it to execute with success and error handlers
 * that both report to the same completion.
 */
package com.jalverel.helpontour.API.Requests.livestream

import com.jalverel.helpontour.API.NetworkService
import com.jalverel.helpontour.API.execute
import com.jalverel.helpontour.API.Requests.livestream.LivestreamRequest.Completion
import com.jalverel.helpontour.Models.Livestream
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

class LivestreamRequestImpl(private val pathSuffix: String) : LivestreamRequest {

    interface Service {
        @GET("api/livestreams/{pathSuffix}")
        fun execute(@Path("pathSuffix") id: String): Call<Livestream>
    }

    /**
     * This is a var, so another NetworkService can be set before fetch is called.
     */
    var networkService = NetworkService.instance

    override fun fetch(completion: Completion) {
        val call = networkService.buildServiceProvider().create(Service::class.java)
            .execute(pathSuffix)
        val livestreamFetchSuccessHandler = LivestreamFetchSuccessHandler(completion)
        val livestreamFetchErrorHandler = LivestreamFetchErrorHandler(completion)
        execute(call, livestreamFetchSuccessHandler, livestreamFetchErrorHandler)
    }

}
