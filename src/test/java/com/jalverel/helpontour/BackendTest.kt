/*
 * Base class for Robolectric UI tests against a local test backend. Before each test it starts the
 * backend on the port of the configured base URL and stores a signed-in user who is not a member.
 * Tests then launch MainActivity and poll with waitFor while idling the main looper. They find and
 * click views by their visible text. The getters read the current activity, navigation fragment
 * and latest dialog on every access.
 */
package com.jalverel.helpontour

import android.app.AlertDialog
import android.os.Looper
import android.view.*
import android.widget.TextView
import backend.Backend
import com.jalverel.helpontour.Data.CredentialsStore
import com.jalverel.helpontour.Models.User
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.jalverel.helpontour.Modules.navigation.NavigationFragment
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URI

@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    val activity get() = controller.get()
    val navigation get() = activity.supportFragmentManager.primaryNavigationFragment as NavigationFragment
    val latestDialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()
    val dialogMessage get() = shadowOf(latestDialog).message.toString()

    @Before
    fun startBackendAndSignIn() {
        Backend.start(URI(AppConfiguration.shared.baseUrl).port)
        signIn(User(1, "Anna", false), "anna-access")
    }

    /**
     * Credentials are stored before the user. The refresh token defaults to the lowercased name
     * followed by "-refresh".
     */
    fun signIn(user: User, accessToken: String, refreshToken: String = "${user.name.lowercase()}-refresh") {
        CredentialsStore.accessToken = accessToken
        CredentialsStore.refreshToken = refreshToken
        App.userRepository.saveUser(user)
    }

    fun launch(firstPost: String? = "Live tonight at eight!") {
        controller.setup()
        // setup takes the activity through create, start and resume. Passing null skips waiting
        // for the first post.
        waitFor { firstPost == null || texts().contains(firstPost) }
    }

    fun waitFor(condition: () -> Boolean) {
        // There are up to 500 rounds with a 10 ms sleep each, so roughly five seconds plus looper
        // work before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("condition not met in time")
    }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf()

    /**
     * Buttons are TextViews too, so their labels are included, while hidden views are skipped.
     */
    fun texts(root: View = activity.window.decorView) = views(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    fun click(text: String, root: () -> View = { activity.window.decorView }) {
        waitFor { texts(root()).contains(text) }
        val view = views(root()).first { it is TextView && it.isShown && it.text.toString() == text }
        // Walks up from the matching text to the first ancestor that has a click listener, since a
        // label inside a clickable row has none of its own.
        generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
