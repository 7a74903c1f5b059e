/*
 * Shows payment SMS in one of two lists picked by a toggle: records stored on the phone in
 * SmsStore, or logs fetched from the server through Api. refresh() is the one entry point; it
 * redraws the stats strip and loads whichever list serverMode selects. It runs when the view is
 * created, when the fragment is shown again, on swipe, on a toggle change and after a manual sync.
 * Each load passes a work block and a Result callback to Bg.run, and every callback checks that
 * the view still exists before touching widgets. The Sync and Scan buttons share syncNow, which is
 * guarded by busy and reports its outcome in a toast.
 */
package com.prinetec.app

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** SMS নথি — দুই ভিউ:
 *  • ফোনে ধরা: ফোনে জমা পেমেন্ট SMS; এখান থেকে ইনবক্স স্ক্যান ও সিঙ্ক করা যায়।
 *  • সার্ভার লগ: সার্ভারে জমা SMS রেকর্ড।
 */
class SmsFragment : Fragment(), Refreshable {

    /**
     * Formats local receive times such as "5 Mar, 3:07 PM"; Locale.US keeps month names and AM/PM
     * in English whatever the device language.
     */
    private val timeFmt = SimpleDateFormat("d MMM, h:mm a", Locale.US)
    /**
     * Starts in the phone view; only the toggle listener changes it.
     */
    private var serverMode = false

    private lateinit var adapter: SmsAdapter
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var txtEmpty: TextView
    private var busy = false   // scan/sync চলাকালে দ্বিতীয় বার চালানো আটকায়

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_sms, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipe = view.findViewById(R.id.swipe)
        txtEmpty = view.findViewById(R.id.txtEmpty)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setOnRefreshListener { refresh() }

        adapter = SmsAdapter()
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = this@SmsFragment.adapter
        }

        // The listener fires for the button being unchecked as well as the one being checked, so
        // returning on unchecked makes each switch refresh only once.
        view.findViewById<MaterialButtonToggleGroup>(R.id.toggle)
            .addOnButtonCheckedListener { _, id, checked ->
                if (!checked) return@addOnButtonCheckedListener
                // Any checked button other than btnServer selects the phone view.
                serverMode = id == R.id.btnServer
                refresh()
            }

        view.findViewById<MaterialButton>(R.id.btnSync).setOnClickListener { syncNow(false) }
        view.findViewById<MaterialButton>(R.id.btnScan).setOnClickListener { syncNow(true) }

        refresh()
    }

    /**
     * A fragment that is hidden and shown again does not get onViewCreated again, so the data is
     * reloaded when it becomes visible.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    override fun refresh() {
        // Refreshable callers may call this when no view exists; the lateinit widgets are not
        // touched in that case.
        view ?: return
        renderStats()
        if (serverMode) loadServer() else loadLocal()
    }

    // ---- stats strip ----

    private fun renderStats() {
        val v = view ?: return
        val ctx = v.context
        val prefs = Prefs(ctx)
        Bg.run({
            val store = SmsStore.get(ctx)
            val start = PayService.startOfDay()
            // Order is today, queued, matched, and it is destructured in the same order below.
            Triple(store.countSince(start), store.countState("queued"), store.countMatchedSince(start))
        }) { r ->
            val root = view ?: return@run   // ভিউ না থাকলে স্কিপ
            if (r.isSuccess) {
                val (today, queued, matched) = r.getOrThrow()
                root.findViewById<TextView>(R.id.miniToday).text = today.toString()
                root.findViewById<TextView>(R.id.miniQueued).text = queued.toString()
                root.findViewById<TextView>(R.id.miniMatched).text = matched.toString()
            }
            // The sync line is updated even when the counts failed to load.
            val info = root.findViewById<TextView>(R.id.txtSyncInfo)
            val issue = prefs.syncIssue
            // A stored sync issue takes the place of the last-sync time.
            info.text = if (issue != null) "⚠ $issue"
                        else "শেষ সিঙ্ক: ${Fmt.ago(prefs.lastSync)}"
        }
    }

    // ---- ফোনে ধরা ----

    private fun loadLocal() {
        // The application context is captured so the background block holds no reference to the
        // fragment.
        val ctx = requireContext().applicationContext
        swipe.isRefreshing = true
        Bg.run({
            // Failed rows with a note get it appended to the time, e.g. "5 Mar, 3:07 PM · note".
            SmsStore.get(ctx).recent().map { s ->
                SmsRow(
                    sender = s.sender,
                    message = s.body,
                    received = timeFmt.format(Date(s.receivedAt)) +
                        if (s.state == "failed" && s.note != null) " · ${s.note}" else "",
                    status = s.state,
                    amount = s.amount,
                    trxId = s.trx,
                    provider = PaymentFilter.provider(s.sender, s.body)
                )
            }
        }) { r ->
            view ?: return@run
            // If the user switched to the server view meanwhile, this result is dropped so it
            // cannot overwrite the server list, and the spinner is left to the server load.
            if (serverMode) return@run
            swipe.isRefreshing = false
            // A failed local read shows as an empty list, not as an error.
            val rows = if (r.isSuccess) r.getOrThrow() else emptyList()
            adapter.set(rows)
            val main = activity as? MainActivity
            txtEmpty.text = when {
                // A missing RECEIVE_SMS permission is given as the reason for an empty list; this
                // is checked only when the host is MainActivity.
                main != null && !main.granted(Manifest.permission.RECEIVE_SMS) ->
                    "SMS অনুমতি দেওয়া হয়নি। সেটিংস থেকে অনুমতি দিন।"
                else -> "এখনো কোনো পেমেন্ট SMS ধরা হয়নি। বিকাশ/নগদ/রকেটে টাকা এলে এখানে দেখাবে।"
            }
            txtEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    // ---- সার্ভার লগ ----

    private fun loadServer() {
        val ctx = requireContext().applicationContext
        swipe.isRefreshing = true
        Bg.run({ Api(ctx).smsLogs() }) { r ->
            view ?: return@run
            // Mirrors the phone-view check: a result arriving after a switch back to the phone
            // view is discarded.
            if (!serverMode) return@run
            swipe.isRefreshing = false

            if (r.isSuccess) {
                val items = r.getOrThrow().optJSONArray("items")
                val rows = ArrayList<SmsRow>()
                if (items != null) {
                    for (i in 0 until items.length()) {
                        val o = items.optJSONObject(i) ?: continue
                        val rawTrx = o.optString("trx_id")
                        // org.json's optString returns "null" for a JSON null, so that value, a
                        // blank value and RAW- ids are all shown as having no transaction id.
                        val trxId = if (rawTrx.isBlank() || rawTrx == "null" || rawTrx.startsWith("RAW-")) null else rawTrx
                        rows.add(
                            SmsRow(
                                sender = o.optString("from").takeIf { it != "null" } ?: "",
                                message = o.optString("message"),
                                received = o.optString("received_at").takeIf { it != "null" } ?: "",
                                status = o.optString("status"),
                                amount = o.optDouble("amount", 0.0),
                                trxId = trxId,
                                provider = o.optString("provider").takeIf { it.isNotBlank() && it != "null" } ?: "other"
                            )
                        )
                    }
                }
                adapter.set(rows)
                txtEmpty.text = "সার্ভারে এখনো কোনো SMS রেকর্ড নেই।"
                txtEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
            }
            val err = r.exceptionOrNull()
            // Session.handleExpired is tried first; if it handles the error, the current list is
            // left as it is.
            if (err != null && !Session.handleExpired(activity, err)) {
                adapter.set(emptyList())
                txtEmpty.text = Api.friendly(err)
                txtEmpty.visibility = View.VISIBLE
            }
        }
    }

    // ---- ম্যানুয়াল ট্রিগার ----

    /** [scanAll]=true → আগে ইনবক্স স্ক্যান করে নতুন SMS ধরে, তারপর সব পাঠায়;
     *  false → শুধু জমা SMS পাঠায়। */
    private fun syncNow(scanAll: Boolean) {
        // Taps are ignored while a scan or sync is still running.
        if (busy) return
        val main = activity as? MainActivity ?: return

        // Only scanning needs READ_SMS; without it the permissions are requested and nothing
        // starts, so the user must tap again.
        if (scanAll && !main.granted(Manifest.permission.READ_SMS)) {
            main.askPermissions()
            return
        }

        busy = true
        swipe.isRefreshing = true
        val ctx = main.applicationContext
        Bg.run({
            // When only syncing, the added count is zero.
            val added = if (scanAll) InboxScanner.scan(ctx, 48) else 0
            // ম্যানুয়ালি চালালে আগের সিঙ্ক ইস্যু মুছে ফেলে।
            Prefs(ctx).syncIssue = null
            // The flush result supplies stoppedBy, sent and matched for the toast.
            val res = SyncManager.flush(ctx)
            added to res
        }) { r ->
            busy = false
            view ?: return@run
            swipe.isRefreshing = false
            if (r.isSuccess) {
                val (added, res) = r.getOrThrow()
                val msg = buildString {
                    // A stop reason replaces the counts. For "auth", the issue shown was set after
                    // the clear above, otherwise a generic message is used.
                    when (res.stoppedBy) {
                        "auth" -> append(
                            Prefs(ctx).syncIssue ?: "সার্ভার SMS নিচ্ছে না।"
                        )
                        "network" -> append("ইন্টারনেট নেই — নেট এলে অটো পাঠানো হবে।")
                        "server" -> append("সার্ভারে সমস্যা — কিছুক্ষণ পর অটো চেষ্টা হবে।")
                        else -> {
                            // Example: a scan that adds 3, then 5 sent and 2 matched, gives "3 টি
                            // নতুন পেমেন্ট SMS পাওয়া গেছে। 5 টি পাঠানো হয়েছে, 2 টি পেমেন্ট অটো
                            // Paid।".
                            if (scanAll) append("$added টি নতুন পেমেন্ট SMS পাওয়া গেছে। ")
                            append("${res.sent} টি পাঠানো হয়েছে")
                            if (res.matched > 0) append(", ${res.matched} টি পেমেন্ট অটো Paid")
                            append("।")
                        }
                    }
                }
                Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            }
            val err = r.exceptionOrNull()
            if (err != null) Toast.makeText(ctx, Api.friendly(err), Toast.LENGTH_SHORT).show()
            // Runs after both success and failure so the stats strip and the current list reflect
            // the sync.
            refresh()
        }
    }
}
