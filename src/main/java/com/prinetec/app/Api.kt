/*
 * Wraps blocking OkHttp calls to the app API. GET requests read the server and token from Prefs.
 * POST requests take them as arguments, so login can run before any session is stored. Every
 * request passes through execute, which adds headers and parses the body as JSON. It turns a
 * non-2xx status, or ok=false, into an ApiError.
 */
package com.prinetec.app

import android.content.Context
import android.os.Build
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

/** Thin client for the Surokkha Pay app API. Calls block, so run them off the main thread. */
class Api(context: Context) {

    /**
     * Server and token are read from Prefs on every call, so values saved after a login affect
     * later calls on the same instance.
     */
    private val prefs = Prefs(context)

    // --- Auth -------------------------------------------------------------------------------

    fun login(server: String, email: String, password: String): JSONObject =
        post(server, null, "/api/surokkha-pay/app/login", mapOf(
            "email" to email, "password" to password,
            "device_name" to deviceName(), "app_version" to "1.0.0"
        ))

    /** Logs in with a QR token. */
    fun qrLogin(server: String, qrToken: String): JSONObject =
        post(server, null, "/api/surokkha-pay/app/qr-login", mapOf(
            "qr_token" to qrToken, "device_name" to deviceName(), "app_version" to "1.0.0"
        ))

    /**
     * Uses the server and token passed in rather than those held in Prefs.
     */
    fun logout(server: String, token: String): JSONObject =
        post(server, token, "/api/surokkha-pay/app/logout", emptyMap())

    fun me(): JSONObject = get("/api/surokkha-pay/app/me")

    // --- Dashboard & payments ----------------------------------------------------------------

    fun dashboard(): JSONObject = get("/api/surokkha-pay/app/dashboard")

    /**
     * Empty status or query values are dropped by get, while page is always sent.
     */
    fun transactions(status: String, query: String, page: Int): JSONObject =
        get("/api/surokkha-pay/app/transactions",
            mapOf("status" to status, "q" to query, "page" to page.toString()))

    fun transaction(id: Long): JSONObject = get("/api/surokkha-pay/app/transactions/$id")

    fun approve(id: Long): JSONObject =
        post(prefs.server, prefs.token, "/api/surokkha-pay/app/transactions/$id/approve", emptyMap())

    fun reject(id: Long, note: String): JSONObject =
        post(prefs.server, prefs.token, "/api/surokkha-pay/app/transactions/$id/reject", mapOf("note" to note))

    // --- SMS gateway -------------------------------------------------------------------------

    fun smsLogs(): JSONObject = get("/api/surokkha-pay/app/sms-logs")

    fun setMode(mode: String): JSONObject =
        post(prefs.server, prefs.token, "/api/surokkha-pay/app/payment-mode", mapOf("payment_mode" to mode))

    fun ingest(body: String, from: String, receivedAtIso: String): JSONObject =
        post(prefs.server, prefs.token, "/api/creativepay/sms/ingest",
            mapOf("body" to body, "from" to from, "received_at" to receivedAtIso))

    // --- Internals ---------------------------------------------------------------------------

    private fun get(path: String, query: Map<String, String> = emptyMap()): JSONObject {
        // If the server plus path does not parse as an HTTP URL, an ApiError with code 0 is thrown
        // before any request is made.
        val url = ("${prefs.server}$path").toHttpUrlOrNull()
            ?: throw ApiError(0, "সার্ভার ঠিকানা সঠিক নয়।")
        val b = url.newBuilder()
        // Skipping empty values keeps blank filters out of the query string.
        query.forEach { (k, v) -> if (v.isNotEmpty()) b.addQueryParameter(k, v) }
        val req = Request.Builder().url(b.build()).get()
        return execute(req, prefs.token)
    }

    private fun post(server: String, token: String?, path: String, fields: Map<String, String>): JSONObject {
        val url = ("${server.trimEnd('/')}$path").toHttpUrlOrNull()
            ?: throw ApiError(0, "সার্ভার ঠিকানা সঠিক নয়।")
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        return execute(Request.Builder().url(url).post(form), token)
    }

    private fun execute(builder: Request.Builder, token: String?): JSONObject {
        builder.header("Accept", "application/json")
            .header("User-Agent", "PrineTec-Android/1.0.0")
        // Login calls pass null, so they send no token header.
        if (!token.isNullOrBlank()) builder.header("X-SPAY-APP-TOKEN", token)

        // Network failures surface as IOException from execute() and reach the caller unchanged.
        // The use block closes the response.
        client.newCall(builder.build()).execute().use { res ->
            val raw = res.body?.string().orEmpty()
            // A non-JSON body becomes an ApiError carrying the HTTP code, even for a 200.
            val json = try { JSONObject(raw) } catch (e: JSONException) {
                throw ApiError(res.code,
                    if (res.isSuccessful) "সার্ভার থেকে অপ্রত্যাশিত উত্তর এসেছে।" else "সার্ভার ত্রুটি (${res.code})।")
            }
            // A missing "ok" counts as true. For example, a 200 with {"ok":false,"message":"x"}
            // throws ApiError(200, "x").
            if (!res.isSuccessful || !json.optBoolean("ok", true)) {
                var message = json.optString("message").ifBlank { "অনুরোধ সম্পন্ন হয়নি (${res.code})।" }
                // Rate-limited: always show a retry-later message.
                if (res.code == 429) message = "অনেকবার চেষ্টা হয়েছে, কিছুক্ষণ পর আবার চেষ্টা করুন।"
                throw ApiError(res.code, message)
            }
            return json
        }
    }

    companion object {
        /**
         * One client shared by all Api instances, so connections are pooled across calls.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        fun deviceName(): String {
            // With maker "xyz", model "XYZ 5" is returned as is, while model "A1" gives "Xyz A1".
            // An empty model gives "Xyz" after trim.
            val maker = Build.MANUFACTURER.orEmpty().replaceFirstChar { it.uppercase() }
            val model = Build.MODEL.orEmpty()
            return if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model".trim()
        }

        /** Turns any failure into a Bangla message for the merchant. */
        fun friendly(e: Throwable): String = when (e) {
            is ApiError -> e.message ?: "অনুরোধ সম্পন্ন হয়নি।"
            is IOException -> "ইন্টারনেট সংযোগ পাওয়া যাচ্ছে না। নেটওয়ার্ক চেক করুন।"
            else -> e.message ?: "অজানা ত্রুটি।"
        }

        /**
         * Only HTTP 401 counts, including the 401 that AlertPoller uses to clear the session.
         */
        fun isAuthError(e: Throwable): Boolean = e is ApiError && e.code == 401
    }
}
