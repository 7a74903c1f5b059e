package com.prinetec.app

import android.content.Context
import java.io.IOException
import java.time.Instant

/** What one flush did. stoppedBy is "network", "auth" or "server" when it stopped early, else null. */
data class SyncResult(val sent: Int, val matched: Int, val stoppedBy: String?)

/** Sends the queued SMS to the server, oldest first, and keeps each one's answer. */
object SyncManager {

    // Synchronized so that two flushes at once (home screen and service) never send a row twice.
    @Synchronized
    fun flush(context: Context): SyncResult {
        val prefs = Prefs(context)
        val store = SmsStore.get(context)
        val api = Api(context)
        var sent = 0
        var matched = 0
        var stoppedBy: String? = null
        for (row in store.queued()) {
            try {
                // ISO 8601 in UTC, whole seconds, e.g. "2026-12-16T10:00:00Z"
                val res = api.ingest(row.body, row.sender, Instant.ofEpochSecond(row.receivedAt / 1000).toString())
                val status = res.optString("status").ifBlank { "synced" }
                store.setState(row.id, status, null, row.attempts)
                sent++
                if (status == "matched") {
                    matched++
                    res.optJSONObject("transaction")?.let { t ->
                        Notifier.newPayment(context, t.optString("name").ifBlank { t.optString("invoice_id") },
                            t.optDouble("amount", 0.0), t.optLong("id"))
                    }
                    // AlertPoller skips the alert for a Trx ID already notified here.
                    val trx = res.optString("trx_id").takeIf { it.isNotBlank() && it != "null" } ?: row.trx
                    trx?.let { prefs.markNotified(it) }
                }
            } catch (e: IOException) {
                stoppedBy = "network"; break
            } catch (e: ApiError) {
                when {
                    e.code == 401 || e.code == 403 -> { prefs.syncIssue = e.message; stoppedBy = "auth"; break }
                    e.code >= 500 -> { stoppedBy = "server"; break }
                    // The server refuses this SMS alone (e.g. a duplicate Trx ID): go on with the next.
                    else -> store.setState(row.id, "failed", e.message, row.attempts + 1)
                }
            }
        }
        prefs.lastSync = System.currentTimeMillis()
        return SyncResult(sent, matched, stoppedBy)
    }
}
