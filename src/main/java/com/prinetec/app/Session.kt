package com.prinetec.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.Toast
import org.json.JSONObject

object Session {
    /** Persist a fresh login: clear the previous session, then store
     *  server/token/merchant/device. */
    fun save(context: Context, server: String, res: JSONObject) {
        val p = Prefs(context)
        p.clearSession()
        p.server = server
        p.token = res.getString("token")
        p.merchantJson = res.optJSONObject("merchant")?.toString()
        p.deviceJson = res.optJSONObject("device")?.toString()
    }

    fun merchant(context: Context): JSONObject =
        Prefs(context).merchantJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    fun device(context: Context): JSONObject =
        Prefs(context).deviceJson?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    /** When the server rejects the token, drop the stale session and send
     *  the merchant back to login. */
    fun handleExpired(activity: Activity?, e: Throwable): Boolean {
        if (!Api.isAuthError(e) || activity == null) return false
        Prefs(activity).clearSession()
        PayService.stop(activity)
        Toast.makeText(activity, Api.friendly(e), Toast.LENGTH_LONG).show()
        activity.startActivity(
            Intent(activity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
        return true
    }

    /** Unpair: tell the server (best effort), stop the service and reset local state. */
    fun logout(activity: Activity) {
        val p = Prefs(activity)
        val server = p.server
        val token = p.token
        if (token != null) {
            // fire-and-forget; the local session is cleared regardless
            Bg.exec { Api(activity).logout(server, token) }
        }
        p.clearSession()
        SmsStore.get(activity).clearAll()
        SyncScheduler.cancel(activity)
        PayService.stop(activity)
        Notifier.cancelAll(activity)
        activity.startActivity(
            Intent(activity, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
        activity.finish()
    }
}
