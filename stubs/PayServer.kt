/*
 * A stand-in for the merchant's payment server, for tests and the start. It serves the paths the
 * app's Api calls on 127.0.0.1 at a free port, from its own data in memory: one seeded merchant
 * with its payments, the logins and their tokens, and the payment SMS it is sent.
 */
package com.prinetec.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONObject.NULL

/** The payment server's API on in-memory data: start() it and point the app at [url]. */
class PayServer {

    private class Fail(val code: Int, message: String) : Exception(message)

    private class Txn(
        val id: Long, val name: String, val amount: Double, val key: String,
        val trx: String?, var status: String, var review: Boolean, val at: LocalDateTime
    ) {
        var note: String? = null
        var sms: Sms? = null
    }

    private class Sms(
        val from: String, val body: String, val at: String, val trx: String?, val amount: Double?, var status: String
    )

    private class Device(val name: String, val login: String) { var smsCount = 0 }

    /** Whether the merchant has paid; only test code sets it. can_accept follows it. */
    @Volatile var subscribed = false

    private var mode = "manual"
    private val txns = ArrayList<Txn>()
    private val smsLog = ArrayList<Sms>()           // oldest first
    private val tokens = HashMap<String, Device>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { handle(it) }
        seed()
    }

    fun start(): PayServer { server.start(); return this }

    fun stop() = server.stop(0)

    // --- HTTP

    private fun handle(ex: HttpExchange) {
        val (code, json) = try {
            val form = parse(String(ex.requestBody.readBytes(), Charsets.UTF_8))
            val query = parse(ex.requestURI.rawQuery.orEmpty())
            val token = ex.requestHeaders.getFirst(TOKEN_HEADER)
            200 to synchronized(this) { dispatch(ex.requestMethod, ex.requestURI.path, query, form, token) }
        } catch (e: Fail) {
            e.code to error(e.message)
        } catch (e: Exception) {
            500 to error("Server error: $e")
        }
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun dispatch(
        m: String, path: String, q: Map<String, String>, f: Map<String, String>, token: String?
    ): JSONObject {
        val route = if (path == INGEST) path else path.removePrefix("$APP/").takeIf { it != path }?.trimEnd('/')
            ?: throw Fail(404, "Not found.")
        // transactions/{id}, with or without an action, is one key
        val key = "$m " + route.replace(Regex("^transactions/\\d+"), "transactions/{id}")
        val id = route.split('/').getOrNull(1)?.toLongOrNull() ?: 0L
        if (key == "POST login") return login(f)
        if (key == "POST qr-login") return qrLogin(f)
        if (key !in ROUTES) throw Fail(404, "Not found.")
        val dev = token?.let { tokens[it] } ?: throw Fail(401, "Your session has ended. Please log in again.")
        return when (key) {
            "POST logout" -> { tokens.remove(token); ok().put("message", "Logged out.") }
            "GET me" -> ok().put("merchant", merchant()).put("device", device(dev))
            "GET dashboard" -> dashboard(dev)
            "GET transactions" -> list(q)
            "GET transactions/{id}" -> ok().put("transaction", json(find(id), withSms = true))
            "POST transactions/{id}/approve" -> decide(id, true, null)
            "POST transactions/{id}/reject" -> decide(id, false, f["note"])
            "POST payment-mode" -> setMode(f["payment_mode"])
            "GET sms-logs" -> ok().put("items", JSONArray(smsLog.reversed().map { smsJson(it) }))
            else -> ingest(dev, f)
        }
    }

    // --- Auth

    private fun login(f: Map<String, String>): JSONObject {
        if (!f["email"].orEmpty().trim().equals(EMAIL, true) || f["password"] != PASSWORD)
            throw Fail(422, "The email or password is incorrect.")
        return issue(f, "password")
    }

    private fun qrLogin(f: Map<String, String>): JSONObject {
        if (f["qr_token"] != QR_TOKEN) throw Fail(422, "This login QR is not valid or has expired.")
        return issue(f, "qr")
    }

    /** A fresh random token for each login, tied to the device that logged in. */
    private fun issue(f: Map<String, String>, how: String): JSONObject {
        val token = UUID.randomUUID().toString().replace("-", "")
        val dev = Device(f["device_name"].orEmpty().ifBlank { "Android" }, how)
        tokens[token] = dev
        return ok().put("token", token).put("merchant", merchant()).put("device", device(dev))
    }

    // --- Dashboard & payments

    private fun dashboard(dev: Device): JSONObject {
        val today = LocalDate.now()
        val done = txns.filter { it.status == "completed" }
        fun sum(day: (LocalDate) -> Boolean) = done.filter { day(it.at.toLocalDate()) }.sumOf { it.amount }
        val stats = JSONObject().put("today", sum { it == today })
            .put("today_count", done.count { it.at.toLocalDate() == today })
            .put("total", sum { true }).put("completed", done.size).put("review", txns.count { it.review })
            .put("month", sum { it.year == today.year && it.month == today.month })
            .put("sms_matched", smsLog.count { it.status == "matched" }).put("sms_total", smsLog.size)
        // oldest first, ending today
        val week = (6 downTo 0).map { today.minusDays(it.toLong()) }.map { day ->
            JSONObject().put("label", day.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.ENGLISH))
                .put("amount", sum { it == day })
        }
        return ok().put("merchant", merchant()).put("device", device(dev))
            .put("stats", stats).put("week", JSONArray(week))
            .put("recent", JSONArray(newest().take(5).map { json(it) }))
            .put("latest_completed_id", done.maxOfOrNull { it.id } ?: 0L)
            .put("latest_review_id", txns.filter { it.review }.maxOfOrNull { it.id } ?: 0L)
    }

    private fun list(q: Map<String, String>): JSONObject {
        val status = q["status"].orEmpty().ifBlank { "all" }
        val text = q["q"].orEmpty().trim()
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceIn(1, 100_000)
        val hits = newest().filter { t ->
            (status == "all" || (status == "review" && t.review) || t.status == status) &&
                listOfNotNull(t.name, "INV-${t.id}", t.trx).any { it.contains(text, true) }
        }
        val from = ((page - 1) * PAGE).coerceAtMost(hits.size)
        return ok().put("items", JSONArray(hits.drop(from).take(PAGE).map { json(it) })).put("page", page)
            .put("has_more", from + PAGE < hits.size).put("total", hits.size)
    }

    /** Approves or rejects a pending payment; an approved one takes a waiting SMS with its Trx ID. */
    private fun decide(id: Long, approve: Boolean, note: String?): JSONObject {
        val t = find(id)
        if (t.status != "pending") throw Fail(422, "Only a pending payment can be approved or rejected.")
        t.review = false
        if (approve) {
            t.status = "completed"
            t.sms = smsLog.firstOrNull {
                it.status == "available" && t.trx != null && it.trx.equals(t.trx, true) && (it.amount ?: 0.0) >= t.amount
            }
            t.sms?.status = "matched"
        } else {
            t.status = "cancelled"
            t.note = note?.trim()?.ifBlank { null }
        }
        return ok().put("message", if (approve) "Payment approved." else "Payment rejected.")
            .put("transaction", json(t))
    }

    private fun setMode(v: String?): JSONObject {
        if (!subscribed) throw Fail(403, "An active subscription is needed to change the payment mode.")
        if (v != "sms" && v != "manual") throw Fail(422, "The payment mode must be sms or manual.")
        mode = v
        return ok().put("message", "Payment mode saved.").put("merchant", merchant())
    }

    // --- SMS

    /** Reads the Trx ID and amount from the body and pays the waiting payment they match. */
    private fun ingest(dev: Device, f: Map<String, String>): JSONObject {
        val body = f["body"].orEmpty()
        if (body.isBlank()) throw Fail(422, "The SMS body is empty.")
        val trx = TRX_RE.find(body)?.groupValues?.get(1)
        val amount = AMOUNT_RE.find(body)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()
        if (trx != null && smsLog.any { it.trx.equals(trx, true) })
            throw Fail(422, "duplicate SMS: Trx ID $trx was already received.")
        val t = txns.firstOrNull {
            it.status == "pending" && trx != null && it.trx.equals(trx, true) && amount != null && amount >= it.amount
        }
        val status = when { trx == null -> "unparsed"; t != null -> "matched"; else -> "available" }
        val at = f["received_at"].orEmpty().ifBlank { FMT.format(LocalDateTime.now()) }
        val sms = Sms(f["from"].orEmpty(), body, at, trx, amount, status)
        smsLog.add(sms)
        dev.smsCount++
        val res = ok().put("status", status).put("trx_id", trx ?: NULL).put("amount", amount ?: NULL)
        if (t != null) {
            t.status = "completed"; t.review = false; t.sms = sms
            res.put("transaction", json(t))
        }
        return res.put("message", when (status) {
            "matched" -> "Payment matched and marked paid."
            "available" -> "SMS saved; no waiting payment matches it yet."
            else -> "No Trx ID in the SMS."
        })
    }

    // --- JSON

    private fun merchant(): JSONObject {
        val paid = subscribed
        return JSONObject().put("business_name", "Rahman Traders").put("owner_name", "Karim Rahman")
            .put("owner_email", EMAIL).put("plan", if (paid) "Monthly" else "")
            .put("payment_mode", mode).put("subscribed", paid).put("can_accept", paid)
            .put("expires_at", if (paid) LocalDate.now().plusDays(30).toString() else NULL)
            .put("days_left", if (paid) 30 else 0).put("dashboard_url", "$url/dashboard")
    }

    private fun device(d: Device) =
        JSONObject().put("name", d.name).put("sms_count", d.smsCount).put("login", d.login)

    private fun json(t: Txn, withSms: Boolean = false): JSONObject {
        val o = JSONObject().put("id", t.id).put("invoice_id", "INV-${t.id}").put("name", t.name)
            .put("amount", t.amount).put("method", LABELS.getValue(t.key)).put("method_key", t.key)
            .put("trx_id", t.trx ?: NULL).put("status", t.status).put("needs_review", t.review)
            .put("note", t.note ?: NULL).put("created_at", FMT.format(t.at))
        if (withSms) o.put("sms", t.sms?.let { smsJson(it, full = false) } ?: NULL)
        return o
    }

    private fun smsJson(s: Sms, full: Boolean = true): JSONObject {
        val o = JSONObject().put("from", s.from).put("message", s.body).put("received_at", s.at)
        if (!full) return o
        val p = "${s.from} ${s.body}".lowercase()
        val provider = KEYS.firstOrNull { it in p } ?: if ("16216" in p) "rocket" else "other"
        return o.put("status", s.status).put("amount", s.amount ?: NULL).put("trx_id", s.trx ?: NULL)
            .put("provider", provider)
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun error(msg: String?) = JSONObject().put("ok", false).put("message", msg ?: "Request failed.")

    // --- Data

    private fun find(id: Long) = txns.firstOrNull { it.id == id } ?: throw Fail(404, "Payment not found.")

    private fun newest() = txns.sortedWith(compareByDescending<Txn> { it.at }.thenByDescending { it.id })

    private fun parse(s: String) = s.split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2).map { p -> URLDecoder.decode(p, Charsets.UTF_8) }
        kv[0] to kv.getOrElse(1) { "" }
    }

    /** 25 payments over the last days, the newest waiting for review; paid ones came with an SMS. */
    private fun seed() {
        val names = listOf("Rahim Uddin", "Fatema Begum", "Karim Hossain", "Nusrat Jahan", "Tanvir Ahmed",
            "Sadia Islam", "Arif Chowdhury", "Mim Akter", "Jahid Hasan", "Rupa Das")
        val amounts = listOf(450.0, 1200.0, 780.0, 2500.0, 350.0, 1500.0, 990.0, 3200.0, 620.0, 1850.0)
        val now = LocalDateTime.now().withSecond(0).withNano(0)
        for (i in 24 downTo 0) {                       // oldest first; i = 0 is the newest
            val id = 1025L - i
            val at = now.minusMinutes(7 + i * 330L)
            val key = KEYS[i % 3]
            val trx = ("TX" + java.lang.Long.toString(id * 48271, 36)).uppercase()
            val status = listOf("pending", "completed", "pending", "completed", "failed", "completed",
                "cancelled", "completed")[i % 8]
            val t = Txn(id, names[i % 10], amounts[i % 10] + i / 10 * 50, key,
                trx.takeIf { i % 8 == 0 || status == "completed" }, status, i % 8 == 0, at)
            if (status == "completed") {
                val a = String.format(Locale.US, "%,.2f", t.amount)
                val payer = "01${7 + i % 3}" + (id * 7919 % 100_000_000).toString().padStart(8, '0')
                val body = when (key) {
                    "bkash" -> "You have received Tk $a from $payer. Fee Tk 0.00. TrxID $trx"
                    "nagad" -> "Money Received.\nAmount: Tk $a\nSender: $payer\nTxnID: $trx"
                    else -> "Tk$a received from A/C:$payer. TxnId:$trx"
                }
                t.sms = Sms(SENDERS.getValue(key), body, FMT.format(at.plusMinutes(1)), trx, t.amount, "matched")
                smsLog.add(t.sms!!)
            }
            txns.add(t)
        }
    }

    companion object {
        const val EMAIL = "merchant@example.com"
        const val PASSWORD = "secret123"
        /** The "t" of the login QR. */
        const val QR_TOKEN = "qr-login-7f3a9c2e5b8d"
        const val TOKEN_HEADER = "X-SPAY-APP-TOKEN"

        // paths exactly as the app's Api names them
        private const val APP = "/api/surokkha-pay/app"
        private const val INGEST = "/api/creativepay/sms/ingest"
        private const val PAGE = 20
        private val ROUTES = setOf(
            "POST logout", "GET me", "GET dashboard", "GET transactions", "GET transactions/{id}",
            "POST transactions/{id}/approve", "POST transactions/{id}/reject", "POST payment-mode",
            "GET sms-logs", "POST $INGEST"
        )

        private val KEYS = listOf("bkash", "nagad", "rocket")
        private val LABELS = mapOf("bkash" to "bKash", "nagad" to "Nagad", "rocket" to "Rocket")
        private val SENDERS = mapOf("bkash" to "bKash", "nagad" to "NAGAD", "rocket" to "16216")
        private val FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        private val TRX_RE = Regex("(?:Trx|Txn|Transaction)\\s*ID\\s*[:#.-]?\\s*([A-Za-z0-9]+)", RegexOption.IGNORE_CASE)
        private val AMOUNT_RE = Regex("(?:\\bTk\\.?|৳|\\bBDT)\\s*([0-9][0-9,]*(?:\\.[0-9]+)?)", RegexOption.IGNORE_CASE)
    }
}
