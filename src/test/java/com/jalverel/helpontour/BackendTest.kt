package com.jalverel.helpontour

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.Backend
import com.jalverel.helpontour.Models.User
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI

@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    @Before
    fun startBackendAndSignIn() {
        Backend.start(URI(AppConfiguration.shared.baseUrl).port)
        signIn(User(1, "Anna", false), "anna-access", "anna-refresh")
    }

    fun signIn(user: User, accessToken: String, refreshToken: String) {
        App.credentialsStore.accessToken = accessToken
        App.credentialsStore.refreshToken = refreshToken
        App.userRepository.saveUser(user)
    }

    fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.isShown && view.text.isNotEmpty()) listOf(view.text.toString()) else listOf()
        else -> listOf()
    }

    fun find(view: View, text: String): List<View> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), text) }
        is TextView -> if (view.isShown && view.text.toString() == text) listOf(view) else listOf()
        else -> listOf()
    }
}
