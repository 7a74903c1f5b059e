/*
 * These Robolectric tests drive the app's SMS payment pipeline against an in-process PayServer on
 * a local port. The stages are: receive an SMS, store it, sync it to the server, match it to a
 * payment, and notify. The tests cover the received-SMS broadcast through PayService,
 * SyncManager.flush outcomes when the server refuses a row or answers with an auth, server or
 * network failure, and AlertPoller's single alert and logout on a bad token. They also exercise
 * the SMS tab of MainActivity. Every test starts from an empty SmsStore and a fresh login against
 * its own server instance.
 */
package com.prinetec.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmsPipelineTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and startServer
     * points the app's server setting at it.
     */
    private val server = startServer()
    private val store = SmsStore.get(app())
    private val nm get() = shadowOf(app().getSystemService(NotificationManager::class.java))

    /**
     * Clearing the store first keeps rows from other tests out of the state and count assertions;
     * loginAs then stores a valid token for this server.
     */
    @Before fun setUp() { store.clearAll(); loginAs(server) }
    /**
     * Stopping the server releases its port.
     */
    @After fun tearDown() = server.stop()

    @Test fun arrivingSmsIsStoredKickedAndMatchedByService() {
        val t = review(0)
        val body = body(t)
        app().sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu("bKash", body))).putExtra("format", "3gpp"))
        // The broadcast reaches its receiver only when the paused main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val row = store.recent().single()
        // The stored Trx ID equals the server's trx_id because body() builds the text from that
        // transaction.
        assertEquals(listOf("bKash", body, "queued", t.getString("trx_id")), listOf(row.sender, row.body, row.state, row.trx))
        val kick = shadowOf(app()).nextStartedService
        assertEquals(PayService.ACTION_SYNC, kick.action)
        val svc = Robolectric.buildService(PayService::class.java, kick).create()
        assertNotNull(shadowOf(svc.get()).lastForegroundNotification)
        svc.startCommand(0, 1)
        // PayService works on background threads, so the test polls the main looper until the row
        // is matched and the completed watermark is set.
        waitFor { store.recent()[0].state == "matched" && Prefs(app()).watermarkCompleted >= 0 }
        assertEquals("completed", Api(app()).transaction(t.getLong("id")).getJSONObject("transaction").getString("status"))
        // The payment alert's notification id is 2000 plus the transaction id.
        val n = nm.getNotification(2000 + t.getInt("id"))
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith(t.getString("name")))
    }

    @Test fun flushGoesOnPastRefusalAndStopsOnAuthServerNetwork() {
        val t = review(0)
        store.add("bKash", "You have received Tk 10.00 from 017. TrxID ZZDUP01", 1000)
        store.add("bKash", "You have received Tk 20.00 from 018. TrxID ZZDUP01", 2000)
        store.add("bKash", body(t), 3000)
        // The first ZZDUP01 row is accepted as available because no pending payment has that Trx
        // ID. The server refuses the second one as a duplicate. The third row pays the review
        // transaction.
        assertEquals(SyncResult(2, 1, null), SyncManager.flush(app()))
        val rows = store.recent()
        // recent() lists rows newest first, so the states read 3000, 2000, 1000.
        assertEquals(listOf("matched", "failed", "available"), rows.map { it.state })
        assertTrue(rows[1].note!!.contains("ZZDUP01"))
        assertEquals(listOf(0, 1, 0), rows.map { it.attempts })
        assertTrue(Prefs(app()).lastSync > 0)

        store.add("bKash", "You have received Tk 30.00 from 019. TrxID ZZNEW01", 4000)
        Prefs(app()).token = "bad"
        assertEquals(SyncResult(0, 0, "auth"), SyncManager.flush(app()))
        // The stored sync issue is the same message that Api throws for the bad token.
        assertEquals(runCatching { Api(app()).me() }.exceptionOrNull()!!.message, Prefs(app()).syncIssue)
        val s500 = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The 500 reply has no body (-1), and flush reports it as a server issue.
        s500.createContext("/") { it.sendResponseHeaders(500, -1); it.close() }
        s500.start()
        Prefs(app()).server = "http://127.0.0.1:${s500.address.port}"
        assertEquals(SyncResult(0, 0, "server"), SyncManager.flush(app()))
        s500.stop(0)
        // Once s500 has stopped, nothing listens on its port, so flush reports a network issue.
        assertEquals(SyncResult(0, 0, "network"), SyncManager.flush(app()))
        // The ZZNEW01 row stays queued through all three failed flushes.
        assertEquals(1, store.countState("queued"))
    }

    @Test fun storeRepeatAndPollerAlertsOnceMarksPaidAndEndsSessionOn401() {
        val t = review(0)
        // A lowercase Trx ID tests that matching ignores case.
        val body = body(t, t.getString("trx_id").lowercase())
        assertTrue(store.add("bKash", body, 5000))
        // The same sender, body and time a second time is not stored again.
        assertFalse(store.add("bKash", body, 5000))
        assertTrue(AlertPoller.poll(app()))
        // No alert appears while the payment is still pending.
        assertEquals(0, nm.size())
        assertTrue(Prefs(app()).watermarkCompleted > 0)
        assertEquals("queued", store.recent().single().state)
        Api(app()).approve(t.getLong("id"))
        assertTrue(AlertPoller.poll(app()))
        // A second poll after approval adds no new notification.
        assertTrue(AlertPoller.poll(app()))
        assertEquals(1, nm.size())
        assertNotNull(nm.getNotification(2000 + t.getInt("id")))
        assertEquals("matched", store.recent().single().state)
        Prefs(app()).token = "bad"
        assertFalse(AlertPoller.poll(app()))
        assertFalse(Prefs(app()).loggedIn)
        // Ending the session also clears the shown notifications.
        assertEquals(0, nm.size())
    }

    @Test fun smsTabListsSyncsAndShowsServerLog() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { Prefs(app()).lastSync > 0 }
        store.add("bKash", body(review(0)), System.currentTimeMillis())
        main.openTab("sms")
        val v = main.supportFragmentManager.findFragmentByTag("sms")!!.requireView()
        val list = v.findViewById<RecyclerView>(R.id.list).adapter!!
        fun text(id: Int) = v.findViewById<TextView>(id).text.toString()
        // The row was added with the current time, so it counts toward today and toward queued.
        waitFor { list.itemCount == 1 && text(R.id.miniToday) == "1" && text(R.id.miniQueued) == "1" }
        v.findViewById<View>(R.id.btnSync).performClick()
        waitFor { text(R.id.miniMatched) == "1" && text(R.id.miniQueued) == "0" }
        val logs = Api(app()).smsLogs().getJSONArray("items").length()
        v.findViewById<View>(R.id.btnServer).performClick()
        // The server button fills the list from the server's SMS log instead of the local store.
        waitFor { list.itemCount == logs }
        assertTrue(logs > 1)
    }

    /**
     * This is the first item on page 1 of the payments that need review.
     */
    private fun review(i: Int) = Api(app()).transactions("review", "", 1).getJSONArray("items").getJSONObject(i)

    private fun body(t: JSONObject, trx: String = t.getString("trx_id")) =
        String.format(Locale.US, "You have received Tk %.2f from 01711111111. TrxID %s", t.getDouble("amount"), trx)

    /** A 3GPP SMS-DELIVER PDU: no SMSC, alphanumeric sender, GSM 7-bit body. */
    private fun pdu(from: String, body: String): ByteArray =
        byteArrayOf(0, 4, ((from.length * 7 + 3) / 4).toByte(), 0xD0.toByte()) + pack(from) +
            byteArrayOf(0, 0, 0x62, 0x10, 0x51, 0x01, 0, 0, 0, body.length.toByte()) + pack(body)

    /**
     * This packs GSM 7-bit septets, with character i starting at bit i*7. The array needs (7n+7)/8
     * bytes, so 5 characters take 5 bytes.
     */
    private fun pack(s: String): ByteArray {
        val out = ByteArray((s.length * 7 + 7) / 8)
        s.forEachIndexed { i, c ->
            val b = i * 7 / 8; val o = i * 7 % 8
            // When o is 7 and the character is 'K' (0x4B), the shl sets bit 7 of byte b. toByte
            // keeps only the low 8 bits; the bits above them go into the next byte.
            out[b] = (out[b].toInt() or (c.code shl o)).toByte()
            // When o is 0 or 1, all 7 bits fit in byte b. Otherwise the top o-1 bits go into the
            // next byte.
            if (o > 1) out[b + 1] = (out[b + 1].toInt() or (c.code shr (8 - o))).toByte()
        }
        return out
    }
}
