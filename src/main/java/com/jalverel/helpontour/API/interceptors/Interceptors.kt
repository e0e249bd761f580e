/*
 * OkHttp interceptors. One stamps every request with an App-Info header. One adds the
 * authorization header built by NetworkService from the stored access token. One records the
 * latest response for diagnostics.
 */
package com.jalverel.helpontour.API.interceptors

import com.jalverel.helpontour.API.NetworkService
import com.jalverel.helpontour.Data.CredentialsStore
import okhttp3.*

class HeadersInterceptor(private val appInfoHeaderValue: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("App-Info", appInfoHeaderValue).build())
}

class AuthHeadersInterceptor(private val credentialsStore: CredentialsStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Without an access token the request goes out untouched, so unauthenticated calls still
        // work.
        val token = credentialsStore.accessToken ?: return chain.proceed(chain.request())
        val (name, value) = NetworkService.buildAuthorizationHeader(token)
        return chain.proceed(chain.request().newBuilder().header(name, value).build())
    }
}

class LastRequestInfoInterceptor : Interceptor {
    /**
     * Overwritten on every request, so these describe only the most recent exchange. They keep
     * their old values if proceed throws.
     */
    var url: String? = null
    var headers: Headers? = null
    var statusCode: Int? = null
    var body: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        url = chain.request().url.toString()
        headers = response.headers
        statusCode = response.code
        // peekBody copies at most 1024 * 1024 = 1,048,576 bytes without consuming the body, so the
        // caller can still read the full response.
        body = response.peekBody(1024 * 1024).string()
        return response
    }
}
