/*
 * Gson-mapped per-artist settings, read from artist_config.json in App.onCreate and published
 * through shared. Nothing may read shared before that assignment. The nested classes mirror the
 * JSON objects for the updates feed and the community board.
 */
package com.jalverel.helpontour

import com.google.gson.annotations.SerializedName

class ArtistConfig(
    val updates: Updates,
    @SerializedName("community_board") val communityBoard: CommunityBoard,
    @SerializedName("subscription_method") private val subscriptionMethodValue: String?
) {
    /**
     * Derived on every read from the raw string. A missing subscription_method yields null without
     * calling getFromValue.
     */
    val subscriptionMethod: SubscriptionMethod? get() = subscriptionMethodValue?.let { SubscriptionMethod.getFromValue(it) }

    class Updates(
        val title: String,
        @SerializedName("view_comments_button_visible") val viewCommentsButtonVisible: Boolean,
        @SerializedName("profile_button") val profileButton: ProfileButton
    )

    class ProfileButton(@SerializedName("is_hidden") val isHidden: Boolean)

    class CommunityBoard(val title: String, @SerializedName("navbar_title") val navbarTitle: String?)

    companion object {
        lateinit var shared: ArtistConfig
    }
}
