/*
 * Maps subscription method strings to enum values, and getFromValue returns null for any unknown
 * string.
 */
package com.jalverel.helpontour

enum class SubscriptionMethod(val value: String){
    IN_APP_PURCHASE("in-app-purchase"),
    WEB_STORE("web-store"),
    NONE("none");

    companion object {
        fun getFromValue(value: String): SubscriptionMethod? {
            return values().firstOrNull { it.value == value }
        }
    }
}
