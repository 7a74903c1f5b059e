/*
 * Polls the dashboard once, stores the response and its merchant and device objects in Prefs,
 * marks matching stored SMS as paid, and raises at most one notification per transaction. Each
 * transaction is deduplicated by a Prefs key, "C<id>" for completed and "R<id>" for review.
 * Watermarks are written only after the loop, so the first full poll records keys without
 * alerting. SyncEvents.changed() is signalled on every true return.
 */
package com.prinetec.app

import android.content.Context
import java.io.IOException

/**
 * Fetches the dashboard snapshot, refreshes the local mirror, marks matching SMS as paid,
 * and raises notifications for completed or review-needing payments not yet notified.
 * Returns false when there is nothing to do (not logged in) or the network/session failed.
 */
object AlertPoller {

    fun poll(context: Context): Boolean {
        val prefs = Prefs(context)
        if (!prefs.loggedIn) return false

        val res = try {
            Api(context).dashboard()
        } catch (e: ApiError) {
            // Any other API error code only aborts this poll and leaves the session intact.
            if (e.code == 401) { // Session rejected — force a fresh login.
                prefs.clearSession(); Notifier.cancelAll(context)
            }
            return false
        } catch (e: IOException) {
            return false
        } catch (e: Exception) {
            return false
        }

        prefs.dashboardJson = res.toString()
        res.optJSONObject("merchant")?.let { prefs.merchantJson = it.toString() }
        res.optJSONObject("device")?.let { prefs.deviceJson = it.toString() }

        // A negative watermark means no sync yet: mirror the data but never replay old alerts.
        val firstRun = prefs.watermarkCompleted < 0
        // When "recent" is absent the watermarks are not updated, so a first run stays a first run
        // on the next poll.
        val recent = res.optJSONArray("recent") ?: run { SyncEvents.changed(); return true }

        val sms = SmsStore.get(context)
        for (i in 0 until recent.length()) {
            val t = recent.optJSONObject(i) ?: continue
            val id = t.optLong("id")
            // Falls back to invoice_id when the name is blank.
            val name = t.optString("name").ifBlank { t.optString("invoice_id") }
            val amount = t.optDouble("amount", 0.0)
            // Treats a literal "null" string, as optString yields for a JSON null, the same as a
            // missing Trx ID.
            val trx = t.optString("trx_id").takeIf { it.isNotBlank() && it != "null" }

            // Mark stored SMS rows with this Trx ID as paid.
            if (trx != null && t.optString("status") == "completed") sms.markPaidByTrx(trx)

            if (t.optString("status") == "completed") {
                val key = "C$id"
                // The key is recorded before any alert and even on a first run, so transactions
                // seen during the silent sync never alert later.
                if (prefs.wasNotified(key)) continue
                prefs.markNotified(key)
                // Skip the alert if this Trx ID was already notified.
                val handledSms = trx != null && prefs.wasNotified(trx)
                if (!firstRun && !handledSms) Notifier.newPayment(context, name, amount, id)
            } else if (t.optBoolean("needs_review")) {
                val key = "R$id"
                if (prefs.wasNotified(key)) continue
                prefs.markNotified(key)
                if (!firstRun) Notifier.needsReview(context, name, amount, id)
            }
        }

        // A missing field stores 0, which is not negative, so the next poll is no longer a first
        // run. For example, -1 before this poll gives firstRun true, and 0 afterwards gives false.
        prefs.watermarkCompleted = res.optLong("latest_completed_id", 0)
        prefs.watermarkReview = res.optLong("latest_review_id", 0)
        SyncEvents.changed()
        return true
    }
}
