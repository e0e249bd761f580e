/*
 * Publishes the current livestream to java.util.Observable observers and sends LivestreamUpdated
 * only when the value changes by equals. CurrentLivestreamRepository fetches the "current"
 * livestream on the main looper, once right away and then every interval milliseconds, until
 * stopPolling.
 */
package com.jalverel.helpontour.Modules.livestream

import android.os.*
import com.jalverel.helpontour.API.ApiError
import com.jalverel.helpontour.API.Requests.livestream.*
import com.jalverel.helpontour.Models.Livestream
import java.util.Observable

open class LivestreamRepository : Observable() {
    var livestream: Livestream? = null
        protected set(value) {
            if (value == field) return
            field = value
            // notifyObservers does nothing unless setChanged has been called first.
            setChanged()
            notifyObservers(LivestreamUpdated)
        }

    object LivestreamUpdated
}

class CurrentLivestreamRepository(private val interval: Long) : LivestreamRepository(), LivestreamRequest.Completion {
    private val handler = Handler(Looper.getMainLooper())
    private val poll = object : Runnable {
        override fun run() {
            LivestreamRequestImpl("current").fetch(this@CurrentLivestreamRepository)
            handler.postDelayed(this, interval)
        }
    }

    fun startPolling() = handler.post(poll)
    fun stopPolling() = handler.removeCallbacks(poll)

    override fun success(livestream: Livestream) { this.livestream = livestream }

    /**
     * A failed fetch keeps the last value, and polling goes on.
     */
    override fun failure(error: ApiError) {}
}
