/*
 * Application entry point. It loads the bundled JSON configuration files and creates the app-wide
 * singletons reached through App's companion. The companion also serves as the
 * UnauthorizedErrorHandler: when a session cannot be refreshed, it wipes the stored tokens and the
 * saved user.
 */
package com.jalverel.helpontour

import android.app.Application
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import com.jalverel.helpontour.API.UnauthorizedErrorHandler
import com.jalverel.helpontour.Data.*
import com.jalverel.helpontour.Models.app_confguration.AppConfiguration
import com.vinted.actioncable.client.kotlin.ActionCable
import java.net.URI

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set first because CredentialsStore reads App.context. Every lateinit in the companion
        // throws if it is read before this method has assigned it.
        context = this
        AppConfiguration.shared = Gson().fromJson(assets.open("app_configuration.json").reader(), AppConfiguration::class.java)
        ArtistConfig.shared = Gson().fromJson(assets.open("artist_config.json").reader(), ArtistConfig::class.java)
        userRepository = UserRepository(this)
        // Needs AppConfiguration.shared, which is loaded above. The socket is opened only when
        // consumer is first read.
        actionCableManager = ActionCableManager(AppConfiguration.shared.actionCableUrl)
        billingClientManager = BillingClient()
    }

    companion object : UnauthorizedErrorHandler {
        lateinit var context: Context
        lateinit var userRepository: UserRepository
        lateinit var actionCableManager: ActionCableManager
        lateinit var billingClientManager: BillingClient

        override fun onUnauthorized() {
            CredentialsStore.clear()
            // Storing null removes the saved user, so later getUser calls return null.
            userRepository.saveUser(null)
        }
    }
}

class ActionCableManager(url: String) {
    /**
     * createConsumer and connect run only on first access; later reads reuse the same connected
     * consumer.
     */
    val consumer by lazy { ActionCable.createConsumer(URI(url)).apply { connect() } }
}
