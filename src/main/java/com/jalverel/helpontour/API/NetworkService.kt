/*
 * Builds one Retrofit client per NetworkService and caches it, using a base URL that is normalized
 * to end in a slash. The OkHttp client gets a 10 MB disk cache and interceptors in a fixed order:
 * logging, the shared last-request recorder, app-info headers, auth headers when a credential
 * store is given, then retries. A TokenRefresher becomes the authenticator only when both
 * credentials and an unauthorized handler are present. The companion holds the shared interceptor
 * and the lazily created default instance.
 */
package com.jalverel.helpontour.API

import android.os.Build
import com.jalverel.helpontour.API.interceptors.AuthHeadersInterceptor
import com.jalverel.helpontour.API.interceptors.HeadersInterceptor
import com.jalverel.helpontour.API.interceptors.LastRequestInfoInterceptor
import com.jalverel.helpontour.API.interceptors.RetryRequestInterceptor
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Data.CredentialsStore
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkService (private var baseUrl: String,
                      private val credentialsStore: CredentialsStore?,
                      private val unauthorizedErrorHandler: UnauthorizedErrorHandler?) {

    companion object {
        /**
         * A single interceptor is shared by every client, so ApiRequestLogger can read the last
         * request's details.
         */
        val lastRequestInfoInterceptor = LastRequestInfoInterceptor()

        fun buildAuthorizationHeader(token: String): Pair<String, String> {
            return "Authorization" to "Bearer $token"
        }

        val instance: NetworkService by lazy(NetworkServiceInstanceInitializer)

        /**
         * Computed once, when the companion is initialized. For example, versionName 1.2 with
         * build 45 gives id:<package>/platform:android/version:1.2/build:45. Before API 28 only
         * the int versionCode is available.
         */
        val appInfoHeaderValue: String = App.context.run {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = packageInfo.versionName
            val versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    packageInfo.versionCode.toLong()
                }

            "id:$packageName/platform:android/version:$versionName/build:$versionCode"
        }
    }

    private var retrofitInstance: Retrofit? = null

    init {
        // Retrofit rejects a base URL without a trailing slash, so one is appended when it is
        // missing.
        if (!baseUrl.endsWith("/"))
            baseUrl += "/"
    }

    fun buildServiceProvider(): Retrofit {
        // Built on the first call and reused on every later call.
        if (retrofitInstance == null) {
            val okHttpClientBuilder = OkHttpClient().newBuilder()
                .cache(Cache(App.context.cacheDir, 10L * 1024 * 1024))
                .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
                .addInterceptor(lastRequestInfoInterceptor)
                .addInterceptor(HeadersInterceptor(appInfoHeaderValue))

            credentialsStore?.let { okHttpClientBuilder.addInterceptor(AuthHeadersInterceptor(it)) }

            okHttpClientBuilder.addInterceptor(RetryRequestInterceptor())

            if (credentialsStore != null && unauthorizedErrorHandler != null) {
                val tokenRefresher =
                    TokenRefresher(credentialsStore, baseUrl, unauthorizedErrorHandler)
                okHttpClientBuilder.authenticator(tokenRefresher)
            }

            retrofitInstance = Retrofit.Builder().baseUrl(baseUrl)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofitInstance!!
    }
}
