/*
 * Holds the app's service URLs and email-verification flags as Gson maps them from snake_case JSON
 * keys, with one instance kept in a companion property for shared access.
 */
package com.jalverel.helpontour.Models.app_confguration

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class AppConfiguration(
    @SerializedName("config_url") val archiveUrl: String,
    @SerializedName("api_base_url") val baseUrl: String,
    @SerializedName("join_html_url") val joinUrl: String,
    @SerializedName("shop_html_url") val shopUrl: String,
    @SerializedName("reset_password_html_url") val resetPasswordUrl: String,
    @SerializedName("action_cable_url") val actionCableUrl: String
) : Serializable {

    /**
     * Nullable, so null means the JSON gave no value for this key rather than false.
     */
    @SerializedName("enable_email_verification_after_signup")
    var enableEmailVerificationAfterSignup: Boolean? = null

    @SerializedName("require_email_verification_before_subscribing")
    var requireEmailVerificationBeforeSubscribing: Boolean? = null

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException, so it
         * must be set before any code reads it.
         */
        lateinit var shared: AppConfiguration
    }
}
