package com.jalverel.helpontour.Modules.Updates

import android.net.Uri
import androidx.fragment.app.Fragment
import com.jalverel.helpontour.Data.UserRepository
import com.jalverel.helpontour.Extensions.withQueryParam
import com.jalverel.helpontour.MainActivity
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration

class MembershipWebStoreFlowManger(private val fragment: Fragment, private val userRepository: UserRepository) {
    fun start() {
        val url = Uri.parse(AppConfiguration.shared.joinUrl)
        val userId = userRepository.getUser()?.id
        (fragment.activity as? MainActivity)?.openBrowser((if (userId == null) url else url.withQueryParam("user_id", userId)).toString())
    }
}
