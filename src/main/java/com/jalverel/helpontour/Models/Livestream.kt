/*
 * Gson-mapped livestream record in which only id is required; the other fields stay null when the
 * JSON omits them. Because it is Serializable, serializing one with chat set needs Chat to be
 * Serializable too.
 */
package com.jalverel.helpontour.Models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Livestream(
        @SerializedName("id")
        val id: Int,
        @SerializedName("playback_url")
        var playbackUrl: String? = null,
        @SerializedName("title")
        var title: String? = null,
        @SerializedName("live_status_title")
        var liveStatusTitle: String? = null,
        @SerializedName("started_at")
        var startedAt: String? = null,
        @SerializedName("finished_at")
        var finishedAt: String? = null,
        @SerializedName("chat")
        var chat: Chat? = null
) : Serializable {
    /**
     * A stream counts as ongoing once startedAt is set, until finishedAt is set.
     */
    fun isOngoing(): Boolean {
        // Only presence is tested; the timestamps are not parsed.
        return startedAt != null && finishedAt == null
    }
}
