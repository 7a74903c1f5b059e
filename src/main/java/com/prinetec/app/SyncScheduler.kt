package com.prinetec.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock

/** A repeating alarm that sends PayService.ACTION_SYNC every AppConfig.SYNC_INTERVAL_MS. */
object SyncScheduler {

    fun schedule(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + AppConfig.SYNC_INTERVAL_MS,
            AppConfig.SYNC_INTERVAL_MS, pending(context))
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(pending(context))
    }

    // Same intent as PayService.kick.
    private fun pending(context: Context): PendingIntent = PendingIntent.getForegroundService(context, 0,
        Intent(context, PayService::class.java).setAction(PayService.ACTION_SYNC),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
