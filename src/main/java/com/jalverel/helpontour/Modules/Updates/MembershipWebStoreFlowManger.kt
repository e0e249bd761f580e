/*
 * Opens the configured join URL in the browser when the fragment is attached to a MainActivity;
 * otherwise start does nothing and returns null.
 */
package com.jalverel.helpontour.Modules.Updates

import androidx.fragment.app.Fragment
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration

class MembershipWebStoreFlowManger(private val fragment: Fragment, userRepository: UserRepository) {
    fun start() = (fragment.activity as? MainActivity)?.openBrowser(AppConfiguration.shared.joinUrl)
}
