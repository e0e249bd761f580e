// Stand-in for the ActionCable client library, which no registry here serves: a small client over
// OkHttp's WebSocket that hands each received message to the channel's subscriptions.
package com.vinted.actioncable.client.kotlin

import com.google.gson.*
import okhttp3.*
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class Channel(name: String, params: Map<String, Any> = emptyMap()) {
    internal val identifier = JsonObject().apply {
        addProperty("channel", name)
        params.forEach { (key, value) -> add(key, Gson().toJsonTree(value)) }
    }.toString()
}

class Subscription internal constructor(internal val identifier: String) {
    /**
     * Only onReceived exists, and only frames carrying a message reach it; the library's
     * Subscription also has connected, rejected, disconnected and failed callbacks, which nothing
     * here fires.
     */
    var onReceived: ((Any?) -> Unit)? = null
}

object ActionCable {
    fun createConsumer(uri: URI) = Consumer(uri)
}

class Consumer internal constructor(private val uri: URI) {
    val subscriptions = Subscriptions(this)
    private var webSocket: WebSocket? = null

    fun connect() {
        webSocket = OkHttpClient().newWebSocket(Request.Builder().url(uri.toString()).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val json = JsonParser.parseString(text).asJsonObject
                val identifier = json["identifier"]?.asString ?: return
                val message = json["message"] ?: return
                subscriptions.list.filter { it.identifier == identifier }.forEach { it.onReceived?.invoke(message) }
            }
        })
    }

    internal fun send(command: String, identifier: String) = webSocket?.send(JsonObject().apply {
        addProperty("command", command)
        addProperty("identifier", identifier)
    }.toString())
}

class Subscriptions internal constructor(private val consumer: Consumer) {
    internal val list = CopyOnWriteArrayList<Subscription>()

    fun create(channel: Channel) = Subscription(channel.identifier).also {
        if (list.none { other -> other.identifier == it.identifier }) consumer.send("subscribe", it.identifier)
        list.add(it)
    }

    fun remove(subscription: Subscription) {
        list.remove(subscription)
        if (list.none { it.identifier == subscription.identifier }) consumer.send("unsubscribe", subscription.identifier)
    }
}
