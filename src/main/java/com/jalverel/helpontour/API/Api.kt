/*
 * Wraps Retrofit and OkHttp behind one callback-style helper. Calls built by ApiService go through
 * execute, which enqueues them and hands either the decoded body or an ApiError to the caller on
 * the main thread. TokenRefresher is an OkHttp Authenticator. When a response asks for
 * authentication, it trades the stored refresh token for new tokens, saves both in
 * CredentialsStore and retries the request once. Otherwise it reports the session as unauthorized.
 * Page and NewMessage are the JSON shapes for paged lists and outgoing chat messages.
 */
package com.jalverel.helpontour.API

import android.os.Handler
import android.os.Looper
import com.google.gson.*
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Data.CredentialsStore
import com.jalverel.helpontour.Models.*
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.google.gson.annotations.SerializedName
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.*
import retrofit2.http.*

class ApiError(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Called when the session cannot be recovered: no refresh token is stored, a retried request was
 * challenged again, or the refresh call failed.
 */
interface UnauthorizedErrorHandler {
    fun onUnauthorized()
}

/**
 * Both callbacks are posted to the main looper, so callers may update views and LiveData directly.
 * A non-2xx status counts as failure, and so does a successful status with a null body. The
 * message then carries the code, e.g. "Request failed with status 404".
 */
fun <T> execute(call: Call<T>, success: (T) -> Unit, failure: (ApiError) -> Unit) {
    val mainThread = Handler(Looper.getMainLooper())
    call.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
            val body = response.body()
            if (response.isSuccessful && body != null) mainThread.post { success(body) }
            else fail(ApiError("Request failed with status ${response.code()}"))
        }

        // Transport errors keep the Throwable as cause; a null message falls back to "Network
        // error".
        override fun onFailure(call: Call<T>, t: Throwable) = fail(ApiError(t.message ?: "Network error", t))

        // Every failure goes through here. The error and the original request go to
        // ApiRequestLogger first, then the caller's failure callback is posted.
        private fun fail(error: ApiError) {
            ApiRequestLogger.logError(error, call.request())
            mainThread.post { failure(error) }
        }
    })
}

/**
 * Builds the NetworkService from the configured base URL, the persisted credentials and the App
 * companion, which implements UnauthorizedErrorHandler.
 */
object NetworkServiceInstanceInitializer : () -> NetworkService {
    override fun invoke() = NetworkService(AppConfiguration.shared.baseUrl, CredentialsStore, App)
}

class TokenRefresher(
    private val credentialsStore: CredentialsStore,
    private val baseUrl: String,
    private val unauthorizedErrorHandler: UnauthorizedErrorHandler
) : Authenticator {
    private class Tokens(@SerializedName("access_token") val accessToken: String, @SerializedName("refresh_token") val refreshToken: String)

    override fun authenticate(route: Route?, response: Response): Request? {
        val refreshToken = credentialsStore.refreshToken
        /**
         * Only the first challenge in a chain is refreshed. If the retried request is challenged
         * again, priorResponse is set, so the code falls through to onUnauthorized instead of
         * looping.
         */
        if (refreshToken != null && response.priorResponse == null) {
            val body = JsonObject().apply { addProperty("refresh_token", refreshToken) }.toString()
            val request = Request.Builder().url(baseUrl + "api/auth/refresh")
                .post(body.toRequestBody("application/json".toMediaType())).build()
            // Runs synchronously on the thread that got the challenge. It uses a fresh client,
            // which has no authenticator, so a failed refresh cannot re-enter this method.
            val tokens = OkHttpClient().newCall(request).execute().use {
                if (it.isSuccessful) Gson().fromJson(it.body!!.charStream(), Tokens::class.java) else null
            }
            // Both stored tokens are overwritten with the values the refresh endpoint returned.
            if (tokens != null) {
                credentialsStore.accessToken = tokens.accessToken
                credentialsStore.refreshToken = tokens.refreshToken
                // The retried request gets the same header that AuthHeadersInterceptor adds to
                // normal requests.
                val (name, value) = NetworkService.buildAuthorizationHeader(tokens.accessToken)
                return response.request.newBuilder().header(name, value).build()
            }
        }
        /**
         * Returning null lets OkHttp hand the original unauthorized response back to the caller.
         */
        unauthorizedErrorHandler.onUnauthorized()
        return null
    }
}

class Page<T>(val items: List<T>?, @SerializedName("next_page_url") val nextPageUrl: String?)

class NewMessage(val text: String, @SerializedName("reply_to_message_id") val replyToMessageId: Int?)

interface ApiService {
    @GET fun posts(@Url url: String): Call<Page<Post>>
    @GET("api/posts/categories") fun categories(): Call<List<FeedCategory>>
    @POST("api/posts/{id}/like") fun like(@Path("id") postId: Int): Call<Post>
    @DELETE("api/posts/{id}/like") fun unlike(@Path("id") postId: Int): Call<Post>
    @POST("api/posts/{id}/report") fun reportPost(@Path("id") postId: Int): Call<Any>
    @POST("api/comments/{id}/report") fun reportComment(@Path("id") commentId: Int): Call<Any>
    @POST("api/users/{id}/block") fun blockUser(@Path("id") userId: Int): Call<Any>
    @GET fun messages(@Url url: String): Call<Page<Message>>
    @POST fun postMessage(@Url url: String, @Body message: NewMessage): Call<Message>
    @GET fun usernames(@Url url: String, @Query("query") query: String): Call<List<String>>

    companion object {
        // Created once, on first access, from NetworkService.instance, and then shared by every
        // caller.
        val instance: ApiService by lazy { NetworkService.instance.buildServiceProvider().create(ApiService::class.java) }
    }
}
