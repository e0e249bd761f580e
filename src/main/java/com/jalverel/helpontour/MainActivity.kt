/*
 * Builds its layout in code: a container that fills the space above a bottom row with one button
 * per feed. Tapping a button replaces the container's content with a new NavigationFragment rooted
 * at an UpdatesFragment for that feed type. Polling of the current livestream runs only between
 * onStart and onStop. Permission results are forwarded once to the callback that PermissionManager
 * stores in onPermissionsResult.
 */
package com.jalverel.helpontour

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.*
import androidx.fragment.app.FragmentActivity
import com.jalverel.helpontour.Modules.Updates.UpdatesFragment
import com.jalverel.helpontour.Modules.Updates.UpdatesFragment.FeedType
import com.jalverel.helpontour.Modules.comments.CommentsFragment
import com.jalverel.helpontour.Modules.navigation.NavigationFragment

class MainActivity : FragmentActivity() {
    val currentLivestreamRepository = CurrentLivestreamRepositoryFactory()
    /**
     * One-shot callback: it gets true only if every requested permission was granted, and it is
     * cleared after it fires.
     */
    var onPermissionsResult: ((Boolean) -> Unit)? = null
    private lateinit var bottomNavigationView: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bottomNavigationView = LinearLayout(this)
        // Buttons are added in list order, and show disables the child whose index equals
        // feedType.raw. Each button's index must therefore match its FeedType's raw value.
        for ((feedType, title) in listOf(FeedType.UPDATES to ArtistConfig.shared.updates.title, FeedType.COMMUNITY_BOARD to ArtistConfig.shared.communityBoard.title)) {
            bottomNavigationView.addView(Button(this).apply { text = title; setOnClickListener { show(feedType) } }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(FrameLayout(context).apply { id = R.id.container }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(bottomNavigationView)
        })
        // Only on a fresh start; after recreation the fragment manager restores the fragments that
        // were already shown.
        if (savedInstanceState == null) show(FeedType.UPDATES)
    }

    private fun show(feedType: FeedType) {
        // Disables the shown feed's button and enables the others.
        for (index in 0 until bottomNavigationView.childCount) bottomNavigationView.getChildAt(index).isEnabled = index != feedType.raw
        val feed = UpdatesFragment.create(feedType)
        // Comments are pushed onto the feed's own navigation stack, and only while its
        // navigationFragment reference still resolves.
        feed.onOpenComments = { chat -> feed.navigationFragment?.get()?.push(CommentsFragment.create(chat), true) }
        val navigationFragment = NavigationFragment().also { it.root = feed }
        // Making it the primary navigation fragment sends back presses to its child stack before
        // the activity handles them.
        supportFragmentManager.beginTransaction().replace(R.id.container, navigationFragment)
            .setPrimaryNavigationFragment(navigationFragment).commit()
    }

    override fun onStart() {
        super.onStart()
        currentLivestreamRepository.startPolling()
    }

    override fun onStop() {
        super.onStop()
        currentLivestreamRepository.stopPolling()
    }

    fun setBottomNavigationViewVisible(isVisible: Boolean) {
        bottomNavigationView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    fun openBrowser(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is interrupted, counts as denied. The request
        // code is not checked.
        onPermissionsResult?.invoke(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        onPermissionsResult = null
    }
}
