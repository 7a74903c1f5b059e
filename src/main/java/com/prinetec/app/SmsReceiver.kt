package com.prinetec.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/** Keeps each incoming payment SMS in SmsStore and wakes PayService to send it. */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val store = SmsStore.get(context)
        var added = false
        // A long SMS comes in parts: join them per sender, in order, at the first part's time.
        Telephony.Sms.Intents.getMessagesFromIntent(intent)
            .groupBy { it.originatingAddress.orEmpty() }
            .forEach { (sender, parts) ->
                val body = parts.joinToString("") { it.messageBody.orEmpty() }
                if (PaymentFilter.isPayment(sender, body)
                    && store.add(sender, body, parts[0].timestampMillis)) added = true
            }
        if (added) PayService.kick(context)
    }
}
