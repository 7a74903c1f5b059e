/*
 * Copies recent payment messages from the device SMS inbox into SmsStore and returns how many were
 * newly stored. Without READ_SMS it returns 0 and leaves the store alone. Otherwise it queries
 * inbox rows at or after the cutoff, newest first. It keeps those PaymentFilter accepts and counts
 * only the ones store.add reports as added.
 */
package com.prinetec.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Telephony
import androidx.core.content.ContextCompat

/** Reads the SMS inbox for recent payment SMS and adds them to the local
 * store. Returns how many were added. */
object InboxScanner {

    fun scan(context: Context, hours: Int = 48): Int {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
            != PackageManager.PERMISSION_GRANTED) return 0

        // Multiplying by a Long constant widens hours before the product is formed, so the default
        // 48 gives a 172,800,000 ms window with no Int overflow.
        val cutoff = System.currentTimeMillis() - hours * 3600_000L
        val store = SmsStore.get(context)
        var added = 0
        context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            "${Telephony.Sms.DATE} >= ?", arrayOf(cutoff.toString()),
            "${Telephony.Sms.DATE} DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                // Null address or body become empty strings, so the filter always gets non-null
                // text.
                val sender = c.getString(0).orEmpty()
                val body = c.getString(1).orEmpty()
                val date = c.getLong(2)
                if (PaymentFilter.isPayment(sender, body)
                    && store.add(sender, body, date)) added++
            }
        }
        return added
    }
}
