/*
 * Starts a membership purchase and records the outcome. IAPFlowManager asks InAppPurchasesManager
 * to launch the billing flow for the "membership" product. On success it saves the stored user
 * again with isMember set.
 */
package com.jalverel.helpontour.Modules.iap

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.jalverel.helpontour.*
import java.lang.ref.WeakReference

class InAppPurchasesManager(private val billingClient: BillingClient) {
    fun purchaseMembership(activity: Activity, onResult: (Boolean) -> Unit) =
        billingClient.launchBillingFlow(activity, "membership", onResult)
}

class IAPFlowManager(
    private val activity: WeakReference<Activity>,
    private val inAppPurchasesManager: InAppPurchasesManager,
    private val context: Context
) {
    fun start() {
        // The activity is held weakly, and if it is already gone nothing is launched.
        val activity = activity.get() ?: return
        inAppPurchasesManager.purchaseMembership(activity) { isPurchased ->
            val user = App.userRepository.getUser()
            // A successful purchase with no stored user also ends in the failure dialog.
            if (isPurchased && user != null) App.userRepository.saveUser(user.copy(isMember = true))
            else Utils.displayDialog(context, "The membership was not purchased.") {}
        }
    }
}
