/*
 * Records a failed API call in Crashlytics. If the failing request's URL matches the one held by
 * the shared last-request interceptor, it first logs that request's headers (without Set-Cookie),
 * URL, status code and body. It then logs the current user id and records the exception.
 */
package com.jalverel.helpontour.API

import com.jalverel.helpontour.App
import com.google.firebase.crashlytics.FirebaseCrashlytics
import okhttp3.Request

class ApiRequestLogger {
    companion object {
        fun logError(error: Throwable, request: Request) {
            val lastRequestInfoInterceptor = NetworkService.lastRequestInfoInterceptor

            // The interceptor keeps only the latest request, so this check stops details of an
            // unrelated call from being logged.
            if (request.url.toString() == lastRequestInfoInterceptor.url) {
                // Cookies are left out of the logged headers
                FirebaseCrashlytics.getInstance().log(
                    lastRequestInfoInterceptor.headers?.toMultimap()
                        ?.filter { !it.key.equals("Set-Cookie", ignoreCase = true) }
                        .orEmpty().toString()
                )
                FirebaseCrashlytics.getInstance().log("url: ${request.url}")
                FirebaseCrashlytics.getInstance()
                    .log("status code: ${lastRequestInfoInterceptor.statusCode ?: "null"}")
                FirebaseCrashlytics.getInstance().log("body: ${lastRequestInfoInterceptor.body.orEmpty()}")
            }

            FirebaseCrashlytics.getInstance()
                .log("user-id: ${App.userRepository.getUser()?.id ?: "null"}")

            FirebaseCrashlytics.getInstance().recordException(error)
        }
    }
}
