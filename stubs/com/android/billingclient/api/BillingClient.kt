// Stand-in for Google Play billing, which can't be had here: every purchase answers unpaid,
// unless a test's own call sets isPaidForTests.
package com.android.billingclient.api

import android.app.Activity

class BillingClient {
    var isPaidForTests = false

    /**
     * Answers at once with isPaidForTests and ignores activity and productId, whereas Play
     * Billing's launchBillingFlow takes BillingFlowParams and reports purchases later to a
     * PurchasesUpdatedListener.
     */
    fun launchBillingFlow(activity: Activity, productId: String, onResult: (Boolean) -> Unit) = onResult(isPaidForTests)
}
