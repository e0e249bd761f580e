/*
 * A small fragment navigation stack that also sets the toolbar title. NavigationFragment hosts its
 * children in its own container. show gives each child a weak reference back to it. The child then
 * sets the action bar title from navigationTitleWithParams on every onResume, so that field must
 * be set by then. A root child is shown without a back stack entry once the view exists. push adds
 * entries that back navigation can pop.
 */
package com.jalverel.helpontour.Modules.navigation

import android.app.*
import android.os.Bundle
import android.view.*
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.R
import java.lang.ref.WeakReference

open class NavigationChildFragment : Fragment() {
    class TitleWithParams(val title: String, val params: String?)

    var navigationTitleWithParams: TitleWithParams? = null
    var navigationFragment: WeakReference<NavigationFragment>? = null

    override fun onResume() {
        super.onResume()
        // Nothing happens if the child was not shown through a NavigationFragment or that fragment
        // has been collected.
        navigationFragment?.get()?.toolbarManager?.setTitle(navigationTitleWithParams)
    }
}

class ToolbarManager(private val activity: Activity) {
    fun setTitle(titleWithParams: NavigationChildFragment.TitleWithParams?) {
        activity.actionBar?.title = titleWithParams?.title
        activity.actionBar?.subtitle = titleWithParams?.params
    }

    fun setRightIcon(view: View?, onClick: () -> Unit = {}) {
        val actionBar = activity.actionBar ?: return
        if (view != null) {
            view.setOnClickListener { onClick() }
            actionBar.setCustomView(view, ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL))
        }
        // A null view hides the custom view set by an earlier call.
        actionBar.setDisplayShowCustomEnabled(view != null)
    }
}

class NavigationFragment : Fragment() {
    var root: NavigationChildFragment? = null
    val toolbarManager by lazy { ToolbarManager(requireActivity()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FrameLayout(inflater.context).apply { id = R.id.container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        root?.let { show(it, false, false) }
        // Cleared so that a later view recreation does not add the root again.
        root = null
    }

    fun push(fragment: NavigationChildFragment, animated: Boolean) = show(fragment, animated, true)

    private fun show(fragment: NavigationChildFragment, animated: Boolean, addToBackStack: Boolean) {
        fragment.navigationFragment = WeakReference(this)
        childFragmentManager.beginTransaction()
            .setCustomAnimations(if (animated) android.R.anim.fade_in else 0, 0, 0, 0)
            .replace(R.id.container, fragment)
            .apply { if (addToBackStack) addToBackStack(null) }
            .commit()
    }
}
