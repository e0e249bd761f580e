/*
 * Runs LivestreamRequestImpl against the local Backend and checks headers, retry on 429, token
 * refresh, sign-out after a refused refresh, and crash reporting. fetch() turns the callback API
 * into a blocking call. Whichever of success or failure fires is stored, and waitFor polls until
 * it is set. Backend.requests records only paths under /api/, so counts and last() cover API
 * calls, refresh calls included.
 */
package com.jalverel.helpontour

import backend.Backend
import com.jalverel.helpontour.API.ApiError
import com.jalverel.helpontour.API.NetworkService
import com.jalverel.helpontour.API.Requests.livestream.LivestreamRequest
import com.jalverel.helpontour.API.Requests.livestream.LivestreamRequestImpl
import com.jalverel.helpontour.Data.CredentialsStore
import com.jalverel.helpontour.Models.Livestream
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class NetworkTest : BackendTest() {
    /**
     * The suffix follows /api/livestreams/; "current" has a route, while "missing" matches none
     * and gets 404.
     */
    private fun fetch(pathSuffix: String = "current"): Any {
        var result: Any? = null
        LivestreamRequestImpl(pathSuffix).fetch(object : LivestreamRequest.Completion {
            override fun success(livestream: Livestream) { result = livestream }
            override fun failure(error: ApiError) { result = error }
        })
        waitFor { result != null }
        return result!!
    }

    @Test
    fun sendsAppInfoAndAuthorizationHeaders() {
        assertEquals("Rehearsal livestream", (fetch() as Livestream).title)
        assertEquals(NetworkService.appInfoHeaderValue, Backend.requests.last().getHeader("App-Info"))
        assertEquals("Bearer anna-access", Backend.requests.last().getHeader("Authorization"))
    }

    @Test
    fun retriesTooManyRequests() {
        // The Backend answers the first call with 429 before any routing, so one retry makes two
        // recorded requests.
        Backend.throttledRequests = 1
        assertTrue(fetch() is Livestream)
        assertEquals(2, Backend.requests.size)
    }

    @Test
    fun refreshesExpiredTokenAndRepeatsRequest() {
        // No user holds this token, so the call gets 401 and the client refreshes; the Backend
        // then issues new tokens, and the repeat must carry the new one.
        CredentialsStore.accessToken = "expired"
        assertTrue(fetch() is Livestream)
        assertEquals("Bearer ${CredentialsStore.accessToken}", Backend.requests.last().getHeader("Authorization"))
        assertNotEquals("anna-refresh", CredentialsStore.refreshToken)
    }

    @Test
    fun refusedRefreshSignsOut() {
        CredentialsStore.accessToken = "expired"
        // No user holds this refresh token either, so the refresh also fails with 401, after which
        // the token and the stored user are cleared.
        CredentialsStore.refreshToken = "revoked"
        assertTrue(fetch() is ApiError)
        assertNull(CredentialsStore.accessToken)
        assertNull(App.userRepository.getUser())
    }

    @Test
    fun reportsFailedCallWithoutCookies() {
        val error = fetch("missing")
        val logs = ShadowLog.getLogsForTag("Crashlytics")
        val messages = logs.map { it.msg }
        // Every Backend response sets a session cookie, so the next check shows the logged details
        // leave cookies out.
        assertTrue(messages.containsAll(listOf("url: http://localhost:8089/api/livestreams/missing", "status code: 404", "user-id: 1")))
        assertFalse(messages.any { it.contains("session=") })
        // The ApiError passed to failure is the very object given to recordException.
        assertSame(error, logs.last().throwable)
    }
}
