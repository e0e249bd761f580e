/*
 * Shows a named profile page in a WebView. create stores the name and the URL as arguments.
 * onCreateView uses the name as the toolbar title and loads the URL.
 */
package com.jalverel.helpontour.Modules.publicProfile

import android.os.Bundle
import android.view.*
import android.webkit.WebView
import com.jalverel.helpontour.Modules.navigation.NavigationChildFragment

class PublicProfileFragment : NavigationChildFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): WebView {
        val arguments = requireArguments()
        // Both arguments are required, and !! throws if the fragment was not built through create.
        navigationTitleWithParams = TitleWithParams(arguments.getString(NAME_ARGUMENT_ID)!!, null)
        return WebView(inflater.context).apply { loadUrl(arguments.getString(URL_ARGUMENT_ID)!!) }
    }

    companion object {
        private const val NAME_ARGUMENT_ID = "nameArgumentId"
        private const val URL_ARGUMENT_ID = "urlArgumentId"

        fun create(name: String, url: String) = PublicProfileFragment().apply {
            arguments = Bundle().apply {
                putString(NAME_ARGUMENT_ID, name)
                putString(URL_ARGUMENT_ID, url)
            }
        }
    }
}
