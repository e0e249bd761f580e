/*
 * Gson-mapped API models. @SerializedName binds the snake_case JSON keys to camelCase properties;
 * nullable fields may be absent or null in responses.
 */
package com.jalverel.helpontour.Models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable so it can be put into a Bundle when a comments screen is created for it.
 */
data class Chat(val id: Int, @SerializedName("messages_url") val messagesUrl: String) : Serializable

data class FeedCategory(val name: String, val url: String)

data class Media(
    @SerializedName("is_video") val isVideoPost: Boolean,
    @SerializedName("video_url") val videoUrl: String?
)

/**
 * For locked posts, UpdatesAdapter shows a members-only notice in place of text, but still shows
 * the link and media.
 */
data class Post(
    val id: Int,
    val text: String?,
    val link: String?,
    val media: List<Media>?,
    val chat: Chat?,
    val locked: Boolean,
    val liked: Boolean,
    @SerializedName("likes_count") val likesCount: Int,
    @SerializedName("author_id") val authorId: Int,
    @SerializedName("author_name") val authorName: String?,
    @SerializedName("author_public_profile_url") val authorPublicProfileURL: String?
) {
    fun isLocked() = locked
}

data class Message(
    val id: Int,
    val text: String,
    @SerializedName("author_id") val authorId: Int,
    @SerializedName("author_name") val authorName: String
)

data class LivestreamStats(@SerializedName("viewers_count") val viewersCount: Int)

/**
 * isMember decides whether locked posts can be acted on and whether new posts may be created.
 */
data class User(val id: Int, val name: String, @SerializedName("is_member") val isMember: Boolean)
