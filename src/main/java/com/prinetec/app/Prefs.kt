/*
 * Wraps one private SharedPreferences file. Every property reads or writes it directly, with no
 * caching, and writes go through apply. Separate Prefs instances therefore always see the current
 * stored values.
 */
package com.prinetec.app

import android.content.Context

class Prefs(context: Context) {
    private val sp = context.applicationContext.getSharedPreferences("spay_prefs", Context.MODE_PRIVATE)

    /**
     * A missing or blank value falls back to AppConfig.DEFAULT_SERVER. The setter stores the
     * normalized form.
     */
    var server: String
        get() = sp.getString("server", null).orEmpty().ifBlank { AppConfig.DEFAULT_SERVER }
        set(v) = sp.edit().putString("server", normalizeServer(v)).apply()

    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /**
     * Depends only on the token: a null or blank token means logged out.
     */
    val loggedIn: Boolean get() = !token.isNullOrBlank()

    var merchantJson: String?
        get() = sp.getString("merchant", null)
        set(v) = sp.edit().putString("merchant", v).apply()

    var deviceJson: String?
        get() = sp.getString("device", null)
        set(v) = sp.edit().putString("device", v).apply()

    var dashboardJson: String?
        get() = sp.getString("dashboard", null)
        set(v) = sp.edit().putString("dashboard", v).apply()

    // live service toggle (always on by default)
    var serviceEnabled: Boolean
        get() = sp.getBoolean("service_enabled", true)
        set(v) = sp.edit().putBoolean("service_enabled", v).apply()

    // watermarks for polling transactions
    var watermarkCompleted: Long
        get() = sp.getLong("w_completed", -1L)
        set(v) = sp.edit().putLong("w_completed", v).apply()

    /**
     * Reads -1 when never stored.
     */
    var watermarkReview: Long
        get() = sp.getLong("w_review", -1L)
        set(v) = sp.edit().putLong("w_review", v).apply()

    /**
     * Reads 0 when never stored.
     */
    var lastSync: Long
        get() = sp.getLong("last_sync", 0L)
        set(v) = sp.edit().putLong("last_sync", v).apply()

    // merchant-facing sync problem, shown in the service notification
    var syncIssue: String?
        get() = sp.getString("sync_issue", null)
        set(v) = sp.edit().putString("sync_issue", v).apply()

    // remembers which trx ids were already notified, oldest first (an older install kept an unordered set)
    private val notified: List<String>
        get() = sp.getString("notified_ids", null)?.split('\n') ?: sp.getStringSet("notified", emptySet())!!.toList()
    /**
     * Ids are stored uppercased, so "ab12" and "AB12" count as the same id.
     */
    fun wasNotified(trx: String): Boolean =
        notified.contains(trx.uppercase())
    /**
     * distinct keeps the first occurrence, so marking an id that is already present does not move
     * it to the end. takeLast(200) then keeps the newest 200. The first write creates
     * notified_ids, after which the legacy set is no longer read.
     */
    fun markNotified(trx: String) {
        val s = notified.toMutableList()
        s.add(trx.uppercase())
        // keep it bounded: the oldest ids are dropped
        val trimmed = s.distinct().takeLast(200)
        sp.edit().putString("notified_ids", trimmed.joinToString("\n")).apply()
    }

    /**
     * Everything is wiped, including the toggle, watermarks and notified ids. Only the stored
     * server is written back afterwards.
     */
    fun clearSession() { val sv = sp.getString("server", null); sp.edit().clear().apply(); if (sv != null) sp.edit().putString("server", sv).apply() }

    companion object {
        /** Accept "https://x.com/", "x.com" or "http://x.com" and normalize it. */
        fun normalizeServer(raw: String): String {
            var s = raw.trim().trimEnd('/')
            if (s.isEmpty()) return AppConfig.DEFAULT_SERVER
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "https://$s"
            return s
        }
    }
}
