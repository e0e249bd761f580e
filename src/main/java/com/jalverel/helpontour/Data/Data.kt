/*
 * Local persistence. Tokens and the current user live in private SharedPreferences files, and chat
 * messages are cached in memory per messages URL.
 */
package com.jalverel.helpontour.Data

import android.content.Context
import com.google.gson.Gson
import com.jalverel.helpontour.App
import com.jalverel.helpontour.Models.*
import java.util.concurrent.ConcurrentHashMap

object CredentialsStore {
    /**
     * Looked up on every access instead of being cached, so App.context only has to be set before
     * the first token read or write.
     */
    private val preferences get() = App.context.getSharedPreferences("credentials", Context.MODE_PRIVATE)
    var accessToken: String?
        get() = preferences.getString("access_token", null)
        set(value) = preferences.edit().putString("access_token", value).apply()
    var refreshToken: String?
        get() = preferences.getString("refresh_token", null)
        set(value) = preferences.edit().putString("refresh_token", value).apply()

    /**
     * Removes both tokens in one edit.
     */
    fun clear() = preferences.edit().clear().apply()
}

class UserRepository(context: Context) {
    private val preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    /**
     * Users are stored as Gson JSON under one key; a missing entry gives null.
     */
    fun getUser(): User? = preferences.getString("user", null)?.let { Gson().fromJson(it, User::class.java) }

    fun saveUser(user: User?) = preferences.edit().putString("user", user?.let { Gson().toJson(it) }).apply()
}

interface MessagesStore {
    fun getMessages(url: String): List<Message>?
    fun saveMessages(url: String, messages: List<Message>)
}

class InMemoryMessagesStore : MessagesStore {
    private val messages = ConcurrentHashMap<String, List<Message>>()
    override fun getMessages(url: String) = messages[url]
    /**
     * Replaces the whole list cached for that URL. The concurrent map lets different threads read
     * and write at the same time.
     */
    override fun saveMessages(url: String, messages: List<Message>) { this.messages[url] = messages }
}
