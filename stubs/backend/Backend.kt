// Stand-in for the app's backend, which can't be had here: an HTTP and ActionCable server on this
// machine (OkHttp's MockWebServer) answering from stubs/backend.json or the file -Dbackend.data names.
package backend

import com.google.gson.*
import okhttp3.HttpUrl
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.*
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

object Backend {
    private val server = MockWebServer()
    private var isStarted = false
    private lateinit var data: JsonObject
    private val blockedAuthors = mutableMapOf<Int?, MutableSet<Int>>()
    private val subscribers = CopyOnWriteArrayList<Pair<WebSocket, String>>()
    val reports = mutableListOf<String>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    var throttledRequests = 0

    @Synchronized
    fun start(port: Int) {
        data = JsonParser.parseReader(File(System.getProperty("backend.data", "stubs/backend.json")).reader()).asJsonObject
        blockedAuthors.clear()
        reports.clear()
        requests.clear()
        throttledRequests = 0
        if (isStarted) return
        isStarted = true
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@Backend) { if (request.path!!.startsWith("/api/")) requests.add(request); handle(request) }
        }
        server.start(port)
    }

    private fun list(name: String) = data[name].asJsonArray.map { it.asJsonObject }
    private fun name(userId: Int) = list("users").first { it["id"].asInt == userId }["name"]
    private fun json(body: JsonElement, code: Int = 200) = MockResponse().setResponseCode(code).addHeader("Set-Cookie", "session=${UUID.randomUUID()}").setBody(body.toString())
    private fun error(code: Int) = json(JsonObject(), code)
    private fun JsonObject.ints(key: String) = (get(key) as? JsonArray ?: JsonArray().also { add(key, it) })

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val base = "http://${url.host}:${url.port}"
        if (url.encodedPath == "/cable") return MockResponse().withWebSocketUpgrade(cable)
        if (throttledRequests-- > 0) return error(429)
        val authorization = request.getHeader("Authorization")
        val user = authorization?.let { header -> list("users").firstOrNull { "Bearer ${it["access_token"].asString}" == header } ?: return error(401) }
        val userId = user?.get("id")?.asInt
        val blocked = blockedAuthors.getOrPut(userId) { mutableSetOf() }
        val id = url.pathSegments.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        val body = request.body.readUtf8().takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it).asJsonObject }
        fun post(post: JsonObject) = post.deepCopy().apply {
            val likes = ints("likes").map { it.asInt }
            val locked = get("exclusive")?.asBoolean == true && user?.get("is_member")?.asBoolean != true
            if (locked) remove("text")
            addProperty("locked", locked)
            addProperty("liked", userId in likes)
            addProperty("likes_count", likes.size)
            add("author_name", name(get("author_id").asInt))
            addProperty("author_public_profile_url", "$base/profiles/${get("author_id").asInt}")
            add("chat", chat(100 + get("id").asInt, base))
        }
        fun message(message: JsonObject) = message.deepCopy().apply { add("author_name", name(get("author_id").asInt)) }
        return when (request.method + " " + url.encodedPath.replace(Regex("/\\d+"), "/#")) {
            "POST /api/auth/refresh" -> list("users").firstOrNull { it["refresh_token"].asString == body?.get("refresh_token")?.asString }?.let {
                it.addProperty("access_token", UUID.randomUUID().toString())
                it.addProperty("refresh_token", UUID.randomUUID().toString())
                json(it)
            } ?: error(401)
            "GET /api/posts" -> {
                val posts = list("posts").filter { it["feed"].asString == url.queryParameter("feed_type") && it["author_id"].asInt !in blocked }
                page(posts.sortedByDescending { if (url.queryParameter("sort") == "popular") it.ints("likes").size() else it["id"].asInt }, url, ::post)
            }
            "GET /api/posts/categories" -> json(JsonArray().apply {
                list("categories").forEach { add(JsonObject().apply { add("name", it["name"]); addProperty("url", "$base/api/posts?size=10&feed_type=community_board&sort=${it["sort"].asString}") }) }
            })
            "POST /api/posts/#/like", "DELETE /api/posts/#/like" -> if (userId == null) error(401) else {
                val post = list("posts").first { it["id"].asInt == id }
                post.ints("likes").run { remove(firstOrNull { it.asInt == userId } ?: JsonObject()); if (request.method == "POST") add(userId) }
                json(post(post))
            }
            "POST /api/posts/#/report", "POST /api/comments/#/report" -> json(JsonObject()).also { reports.add("${url.pathSegments[1]}:$id") }
            "POST /api/users/#/block" -> json(JsonObject()).also { blocked.add(id) }
            "GET /api/livestreams/current" -> list("livestreams").lastOrNull()?.let { livestream ->
                json(livestream.deepCopy().apply {
                    addProperty("playback_url", base + get("playback_path").asString)
                    add("chat", chat(get("chat_id").asInt, base))
                })
            } ?: error(404)
            "GET /api/livestreams/#/stats" -> json(JsonObject().apply { add("viewers_count", list("livestreams").first { it["id"].asInt == id }["viewers_count"]) })
            "GET /api/chats/#/messages" -> page(list("messages").filter { it["chat_id"].asInt == id && it["author_id"].asInt !in blocked }.sortedByDescending { it["id"].asInt }, url, ::message)
            "POST /api/chats/#/messages" -> if (userId == null) error(401) else {
                val created = JsonObject().apply {
                    addProperty("id", list("messages").maxOf { it["id"].asInt } + 1)
                    addProperty("chat_id", id)
                    addProperty("author_id", userId)
                    add("text", body!!["text"])
                }
                data["messages"].asJsonArray.add(created)
                subscribers.filter { JsonParser.parseString(it.second).asJsonObject["chat_id"]?.asInt == id }.forEach { (socket, identifier) ->
                    socket.send(JsonObject().apply { addProperty("identifier", identifier); add("message", message(created)) }.toString())
                }
                json(message(created))
            }
            "GET /api/chats/#/usernames" -> json(JsonArray().apply {
                list("users").map { it["name"].asString }.filter { it.startsWith(url.queryParameter("query").orEmpty(), ignoreCase = true) }.forEach(::add)
            })
            else -> error(404)
        }
    }

    private fun chat(id: Int, base: String) = JsonObject().apply {
        addProperty("id", id)
        addProperty("messages_url", "$base/api/chats/$id/messages")
    }

    private fun page(items: List<JsonObject>, url: HttpUrl, render: (JsonObject) -> JsonObject): MockResponse {
        val size = url.queryParameter("size")?.toInt() ?: 10
        val page = url.queryParameter("page")?.toInt() ?: 1
        return json(JsonObject().apply {
            add("items", JsonArray().apply { items.drop((page - 1) * size).take(size).forEach { add(render(it)) } })
            addProperty("next_page_url", if (items.size > page * size) url.newBuilder().setQueryParameter("page", "${page + 1}").toString() else null)
        })
    }

    /**
     * Unlike a Rails Action Cable server, this listener never replies: it sends no welcome, ping
     * or confirm_subscription frame, and any command other than subscribe drops the matching
     * socket-and-identifier pair.
     */
    private val cable = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val command = JsonParser.parseString(text).asJsonObject
            val subscriber = webSocket to command["identifier"].asString
            if (command["command"].asString == "subscribe") subscribers.add(subscriber) else subscribers.remove(subscriber)
        }
    }
}
