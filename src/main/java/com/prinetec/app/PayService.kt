/*
 * Keeps a foreground service alive that runs a sync pass on startup, on a timer set by
 * AppConfig.SYNC_INTERVAL_MS, when the default network becomes available, and on each ACTION_SYNC
 * start. Each pass pushes the outbox through SyncManager, polls AlertPoller, then rewrites the
 * ongoing notification with a status line. The running flag lets only one pass run at a time,
 * across all those triggers. The companion helpers check Prefs before starting the service, so it
 * only starts while a token is stored and the toggle is on.
 */
package com.prinetec.app

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Always-on foreground service. Re-flushes the SMS outbox every few minutes
 * while it runs and syncs again as soon as the network comes back.
 */
class PayService : Service() {

    /**
     * Set by compareAndSet in tick and cleared in its finally block. A trigger that arrives while
     * a pass is in progress is dropped, not queued.
     */
    private val running = AtomicBoolean(false)
    /**
     * Assigned only after registration succeeds, so onDestroy only unregisters a callback that was
     * actually registered.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // startForegroundService requires the service to call startForeground promptly, so this
        // runs first in onCreate.
        goForeground("পেমেন্ট SMS এর জন্য অপেক্ষা করছে…")
        registerNetwork()
        // The first tick runs right away, and loop then reposts itself after each run.
        Bg.main.post(loop)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This check runs on every start. A start after logout or after switching the service off
        // stops the service, and START_NOT_STICKY keeps the system from recreating it.
        if (!Prefs(this).loggedIn || !Prefs(this).serviceEnabled) {
            stopSelf(); return START_NOT_STICKY
        }
        // Only ACTION_SYNC forces an immediate pass. A plain start relies on the loop posted in
        // onCreate.
        if (intent?.action == ACTION_SYNC) tick()
        return START_STICKY
    }

    override fun onDestroy() {
        Bg.main.removeCallbacks(loop)
        netCallback?.let {
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        }
        super.onDestroy()
    }

    private val loop = object : Runnable {
        override fun run() {
            // tick only hands work to Bg.exec and returns at once, so the next run is posted on
            // schedule however long the sync takes.
            tick()
            Bg.main.postDelayed(this, AppConfig.SYNC_INTERVAL_MS)
        }
    }

    private fun goForeground(text: String) {
        val n = Notifier.serviceNotification(this, text)
        // Foreground service types exist from API 29 onward. Older releases get 0.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        // updateStatus reuses the same id, so its notify calls replace this notification instead
        // of adding another.
        ServiceCompat.startForeground(this, 1001, n, fgsType)
    }

    private fun tick() {
        if (!running.compareAndSet(false, true)) return
        Bg.exec {
            try {
                // Login is checked again on the worker thread, because the session may have been
                // cleared between the trigger and this run.
                if (!Prefs(this).loggedIn) { stopSelf(); return@exec }
                val result = SyncManager.flush(this)   // outbox push
                val polled = AlertPoller.poll(this)
                // The service stops only if the poll returned false and no token remains. If the
                // poll fails while still logged in, the status is still updated.
                if (!polled && !Prefs(this).loggedIn) {
                    stopSelf(); return@exec
                }
                updateStatus(result)
            } finally {
                // The flag is cleared even if flush or poll throws. Without this, every later tick
                // would return at the guard.
                running.set(false)
            }
        }
    }

    private fun updateStatus(result: SyncResult) {
        val store = SmsStore.get(this)
        val pending = store.countState("queued")
        val matchedToday = store.countMatchedSince(startOfDay())
        val prefs = Prefs(this)
        // The first matching branch wins. For example, a stored syncIssue hides all counts. With 3
        // queued SMS and stoppedBy "network", the no-internet text is shown. With 3 queued SMS for
        // any other reason, only the pending count is shown. With nothing queued and 5 matched
        // today, today's count is shown.
        val text = when {
            prefs.syncIssue != null ->
                "⚠ ${prefs.syncIssue}"
            result.stoppedBy == "network" && pending > 0 ->
                "ইন্টারনেট নেই · $pending টি SMS পাঠানোর অপেক্ষায়"
            pending > 0 -> "$pending টি SMS পাঠানোর অপেক্ষায়"
            matchedToday > 0 -> "আজ $matchedToday টি পেমেন্ট অটো-ভেরিফাই হয়েছে · সক্রিয়"
            else -> "সক্রিয় · পেমেন্ট SMS এর জন্য অপেক্ষা করছে"
        }
        // A SecurityException is ignored, which leaves the previous notification text in place.
        try {
            NotificationManagerCompat.from(this)
                .notify(1001, Notifier.serviceNotification(this, text))
        } catch (_: SecurityException) {}
    }

    private fun registerNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // sync shortly after the network returns
                Bg.main.postDelayed({ tick() }, 2_000L)
            }
        }
        // If registration throws, netCallback stays null and syncing falls back to the timer and
        // explicit kicks.
        runCatching { cm.registerDefaultNetworkCallback(cb) }
            .onSuccess { netCallback = cb }
    }

    companion object {
        const val ACTION_SYNC = "com.prinetec.app.SYNC"

        /**
         * Returns midnight of the current day in the device's default time zone. It is the lower
         * bound for the matched-today count.
         */
        fun startOfDay(): Long {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
            return c.timeInMillis
        }

        fun start(context: Context) {
            val p = Prefs(context)
            // Does nothing when logged out or disabled. Any exception from starting the service is
            // swallowed, so callers never see a failure.
            if (!p.loggedIn || !p.serviceEnabled) return
            try { ContextCompat.startForegroundService(context, Intent(context, PayService::class.java)) }
            catch (_: Exception) {}
        }

        /**
         * Differs from start only in adding ACTION_SYNC, which makes onStartCommand run a pass
         * immediately.
         */
        fun kick(context: Context) {
            val p = Prefs(context)
            if (!p.loggedIn || !p.serviceEnabled) return
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, PayService::class.java).setAction(ACTION_SYNC)
                )
            } catch (_: Exception) {}
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PayService::class.java))
        }
    }
}
