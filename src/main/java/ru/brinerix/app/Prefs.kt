/*
 * Keeps the upload settings, status text and per-kind progress in one private SharedPreferences
 * file. Each property reads or writes its own key on every access, and writes go through the
 * asynchronous apply.
 */
package ru.brinerix.app

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    private val store: SharedPreferences = context.getSharedPreferences("brinerix", Context.MODE_PRIVATE)
    var token: String?
        get() = store.getString("token", null)
        set(value) { store.edit().putString("token", value).apply() }
    var email: String?
        get() = store.getString("email", null)
        set(value) { store.edit().putString("email", value).apply() }
    var enabled: Boolean
        get() = store.getBoolean("enabled", false)
        set(value) { store.edit().putBoolean("enabled", value).apply() }
    var wifiOnly: Boolean
        get() = store.getBoolean("wifi", true)
        set(value) { store.edit().putBoolean("wifi", value).apply() }
    var status: String
        get() = store.getString("status", "") ?: ""
        set(value) { store.edit().putString("status", value).apply() }

    /**
     * The default of -1 means no row of that kind is handled yet, so the query for ids above it
     * matches every row.
     */
    fun lastId(kind: String): Long = store.getLong("last_" + kind, -1)
    fun setLastId(kind: String, id: Long) {
        store.edit().putLong("last_" + kind, id).apply()
    }

    /**
     * Removes every key, including the token and both last ids.
     */
    fun clear() { store.edit().clear().apply() }
}
