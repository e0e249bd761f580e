/*
 * Re-sends a request while the server answers HTTP 429, up to five extra tries, sleeping the
 * calling thread for a jittered exponential delay before each try; any other response, or the last
 * 429, is returned as is.
 */
package com.jalverel.helpontour.API.interceptors

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import kotlin.math.min
import kotlin.math.pow

class RetryRequestInterceptor : Interceptor {

    companion object {
        val base: Double = 1.0
        val cap: Double = 10.0
        const val maximumAttempts = 5
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var attempt = 0
        val request = chain.request()

        var response = chain.proceed(request)
        while (!response.isSuccessful && response.code == 429 && attempt < maximumAttempts) {
            attempt++

            val interval = calculateSleepInterval(attempt)
            Log.d(this.javaClass.name, "Retry request: $request; interval: $interval milliseconds")
            Thread.sleep(interval)

            // Frees the 429 response's connection before the chain proceeds again.
            response.close()
            response = chain.proceed(request)
        }

        return response
    }

    // Exponential backoff capped at `cap` seconds, with random jitter; result in milliseconds
    private fun calculateSleepInterval(attempt: Int): Long {
        // Attempt 1 gives 1 to 2 s; from attempt 4 on, the 10 s cap applies and gives 5 to 10 s.
        val value = min(cap, base * 2.0.pow(attempt)) / 2
        return ((value + (Math.random() * value)) * 1000).toLong()
    }
}
