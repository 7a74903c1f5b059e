/*
 * Runs the home dashboard tab. It first paints any cached dashboard JSON, or only the merchant
 * header when nothing is cached. It then fetches a fresh dashboard in the background, stores it in
 * Prefs and renders it again. render fills the header through renderMerchant, then the stat tiles,
 * week chart, recent transactions and banners, and renderBanners can also run alone on resume from
 * Session and cached data. The loading flag and the view-null checks keep refreshes from
 * overlapping and stop callbacks from touching a destroyed view.
 */
package com.prinetec.app

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import java.util.ArrayList
import java.util.Calendar
import org.json.JSONObject

class HomeFragment : Fragment(), Refreshable {

    private lateinit var swipe: SwipeRefreshLayout
    /**
     * Blocks a second refresh while one is in flight. The callback clears it before its view
     * check, so a request that finishes after the view is gone does not block later refreshes.
     */
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipe = view.findViewById(R.id.swipe)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setOnRefreshListener { refresh() }

        view.findViewById<View>(R.id.btnSeeAll).setOnClickListener {
            (activity as? MainActivity)?.openTab("payments")
        }

        setupStat(view, R.id.statDone, R.drawable.ic_check_circle, "সফল পেমেন্ট", R.color.brand, R.color.mint_bg)
        setupStat(view, R.id.statReview, R.drawable.ic_hourglass, "রিভিউ দরকার", R.color.warn, R.color.warn_bg)
        setupStat(view, R.id.statMonth, R.drawable.ic_trend, "এই মাসে", R.color.brand_mid, R.color.mint_bg)
        setupStat(view, R.id.statSms, R.drawable.ic_sms, "SMS মিলেছে", R.color.brand_dark, R.color.mint_bg)

        view.findViewById<View>(R.id.statReview).setOnClickListener {
            (activity as? MainActivity)?.openTab("payments")
        }
        view.findViewById<View>(R.id.statSms).setOnClickListener {
            (activity as? MainActivity)?.openTab("sms")
        }

        // paint the cached dashboard first, or just the merchant header
        val prefs = Prefs(requireContext())
        // The cached JSON is painted without animation. renderMerchant runs only when no dashboard
        // JSON is cached at all.
        prefs.dashboardJson?.let { runCatching { render(JSONObject(it), animate = false) } }
            ?: renderMerchant(Session.merchant(requireContext()))
        // The cached paint is shown at once, and this request then replaces it with fresh data.
        refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When tabs are switched by show and hide, this re-fetches each time the tab becomes
        // visible again.
        if (!hidden) refresh()
    }

    override fun onResume() {
        super.onResume()
        // Only the banners are redrawn here, so permission and sync-issue state that changed while
        // paused is picked up. The default arguments read the merchant from Session and the review
        // count from the cached dashboard.
        if (!isHidden && view != null) renderBanners()
    }

    override fun refresh() {
        // swipe is assigned in onViewCreated, so the view-null check also keeps it from being
        // touched before it is set.
        if (loading || view == null) return
        loading = true
        swipe.isRefreshing = true
        // The application context is captured so the background block and its callback do not
        // depend on the fragment being attached.
        val ctx = requireContext().applicationContext
        Bg.run({
            // SyncManager.flush is handed to Bg.exec before the dashboard request is made in the
            // same background block.
            Bg.exec { SyncManager.flush(ctx) }
            Api(ctx).dashboard()
        }) { r ->
            loading = false
            // If the view was destroyed during the request, the result is dropped without any UI
            // update.
            if (view == null) return@run
            swipe.isRefreshing = false
            r.onSuccess { d ->
                Prefs(ctx).dashboardJson = d.toString()
                d.optJSONObject("merchant")?.let { Prefs(ctx).merchantJson = it.toString() }
                render(d, animate = true)
            }
            r.exceptionOrNull()?.let {
                // An expired session is left to Session.handleExpired. Any other failure shows a
                // short toast with the text from Api.friendly.
                if (!Session.handleExpired(activity, it)) Toast.makeText(ctx, Api.friendly(it), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun render(d: JSONObject, animate: Boolean) {
        val root = view ?: return
        // Missing sections fall back to an empty object, so each opt call below yields its
        // default, such as 0 or 0.0.
        val merchant = d.optJSONObject("merchant") ?: JSONObject()
        renderMerchant(merchant)

        val s = d.optJSONObject("stats") ?: JSONObject()
        root.findViewById<TextView>(R.id.txtToday).text = Fmt.money(s.optDouble("today", 0.0))
        root.findViewById<TextView>(R.id.txtTodaySub).text =
            "${s.optInt("today_count")} টি পেমেন্ট · মোট ${Fmt.money(s.optDouble("total", 0.0))}"

        statValue(root, R.id.statDone, "${s.optInt("completed")}")
        statValue(root, R.id.statReview, "${s.optInt("review")}")
        statValue(root, R.id.statMonth, Fmt.money(s.optDouble("month", 0.0)))
        // The SMS tile shows matched over total, for example sms_matched 7 and sms_total 10 give
        // "7/10".
        statValue(root, R.id.statSms, "${s.optInt("sms_matched")}/${s.optInt("sms_total")}")

        // week chart
        d.optJSONArray("week")?.let { arr ->
            val vals = ArrayList<Float>()
            val labels = ArrayList<String>()
            // The total uses the raw doubles while the chart gets floats. For example, amounts
            // 100.5 and 200 give a total of money(300.5).
            var sum = 0.0
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped before anything is added, so vals and labels
                // always keep the same length.
                val o = arr.optJSONObject(i) ?: continue
                val a = o.optDouble("amount", 0.0)
                sum += a
                vals.add(a.toFloat())
                labels.add(dayLabel(o.optString("label")))
            }
            root.findViewById<TextView>(R.id.txtWeekTotal).text = Fmt.money(sum)
            root.findViewById<WeekChartView>(R.id.chart).setData(vals, labels)
        }

        // recent
        val list = root.findViewById<LinearLayout>(R.id.recentList)
        // Rows from the previous render are cleared, since render runs again on every refresh.
        list.removeAllViews()
        val recent = d.optJSONArray("recent")
        val inflater = LayoutInflater.from(root.context)
        if (recent != null) for (i in 0 until recent.length()) {
            val t = recent.optJSONObject(i) ?: continue
            val row = inflater.inflate(R.layout.item_txn, list, false)
            TxnBinder.bind(row, t) { openTxn(it) }
            list.addView(row)
        }
        // The empty text shows whenever no row was added, which covers a missing "recent" array
        // and one with no object entries.
        root.findViewById<View>(R.id.txtEmpty).visibility = if (list.childCount == 0) View.VISIBLE else View.GONE

        // The merchant and review count are passed in, so renderBanners skips its Session and
        // cache fallbacks.
        renderBanners(merchant, s.optInt("review"))

        if (animate) {
            // Only network renders fade in. The cached paint in onViewCreated appears without
            // animation.
            list.alpha = 0f
            list.animate().alpha(1f).setDuration(250).start()
        }
    }

    private fun renderMerchant(m: JSONObject) {
        val root = view ?: return
        // A blank business name falls back to the fixed brand text, and the avatar initials are
        // taken from whichever name is used.
        val biz = m.optString("business_name").ifBlank { "Surokkha Pay" }
        root.findViewById<TextView>(R.id.txtBusiness).text = biz
        root.findViewById<TextView>(R.id.txtAvatar).text = Fmt.initials(biz)
        root.findViewById<TextView>(R.id.txtGreeting).text =
            "${greeting()}, ${m.optString("owner_name").ifBlank { "স্বাগতম" }}"

        val live = root.findViewById<TextView>(R.id.txtLive)
        // Live status needs both the server flag and the local serviceEnabled pref. can_accept
        // counts as true when it is absent.
        val on = m.optBoolean("can_accept", true) && Prefs(root.context).serviceEnabled
        live.text = if (on) "● সক্রিয়" else "● বন্ধ"
        live.setTextColor(root.context.getColor(if (on) R.color.mint else R.color.gold))
        Ui.pill(live, root.context.getColor(R.color.glass))
    }

    // ---------- banners ----------
    private fun renderBanners(merchant: JSONObject? = null, review: Int = -1) {
        // The box is cleared on each call, because both render and onResume rebuild it.
        val root = view ?: return
        val main = activity as? MainActivity ?: return
        val box = root.findViewById<LinearLayout>(R.id.bannerBox)
        box.removeAllViews()
        val m = merchant ?: Session.merchant(main)
        // A review count of 0 or more comes from the caller. The default of -1 reads stats.review
        // from the cached dashboard, and it becomes 0 when there is no cache or when getJSONObject
        // throws because stats is missing.
        val reviewCount = when {
            review >= 0 -> review
            else -> {
                val cached = Prefs(main).dashboardJson
                cached?.let { runCatching { JSONObject(it).getJSONObject("stats").optInt("review") }.getOrNull() } ?: 0
            }
        }

        // The permission check and the permission request are both delegated to MainActivity.
        if (!main.granted(Manifest.permission.RECEIVE_SMS)) {
            banner(box, R.drawable.ic_sms,
                title = "SMS অনুমতি দরকার",
                text = "অনুমতি ছাড়া পেমেন্ট অটো-ভেরিফাই হবে না।",
                action = "অনুমতি দিন", danger = true
            ) { main.askPermissions() }
        }
        // has() makes the subscription banner appear only when can_accept is present and false.
        // Otherwise the expiry warning is checked instead, so the two banners never show together.
        if (m.has("can_accept") && !m.optBoolean("can_accept")) {
            banner(box, R.drawable.ic_warning, "সাবস্ক্রিপশন সক্রিয় নয়",
                "পেমেন্ট নিতে ওয়েবসাইট থেকে প্ল্যান রিনিউ করুন।", "রিনিউ", true
            ) { openUrl(m.optString("dashboard_url")) }
        } else {
            // days_left defaults to 99 so an absent value fails the range check. For example,
            // days_left 3 with a non-blank expires_at shows the warning, but expires_at given as
            // the text "null" does not.
            val d = m.optInt("days_left", 99)
            if (d in 0..5 && !m.optString("expires_at").isNullOrBlank() && m.optString("expires_at") != "null") {
                banner(box, R.drawable.ic_warning, "মেয়াদ শেষ হচ্ছে",
                    "আর ${m.optInt("days_left")} দিন বাকি (${m.optString("expires_at")})।", "রিনিউ"
                ) { openUrl(m.optString("dashboard_url")) }
            }
        }
        // The review banner appears only for a positive count, whether it was passed in or read
        // from the cache.
        if (reviewCount > 0) {
            banner(box, R.drawable.ic_hourglass,
                "$reviewCount টি পেমেন্ট রিভিউ দরকার",
                "TrxID এসেছে কিন্তু SMS মেলেনি।", "দেখুন"
            ) { main.openTab("payments") }
        }
        // The stored sync-issue text becomes the banner body, and it is shown only while Prefs
        // holds a value.
        Prefs(main).syncIssue?.let {
            banner(box, R.drawable.ic_warning, "SMS সিঙ্ক বন্ধ", it, "দেখুন", true) { main.openTab("sms") }
        }
    }

    /**
     * Inflates one banner and appends it to box, so banners stack in the order renderBanners calls
     * this. danger selects the danger colour pair instead of the warning pair for the background,
     * icon, title and button.
     */
    private fun banner(
        box: LinearLayout, icon: Int, title: String, text: String,
        action: String, danger: Boolean = false, onClick: () -> Unit
    ) {
        val ctx = box.context
        val v = LayoutInflater.from(ctx).inflate(R.layout.view_banner, box, false)
        val bgC = ctx.getColor(if (danger) R.color.danger_bg else R.color.warn_bg)
        val fgC = ctx.getColor(if (danger) R.color.danger else R.color.warn)
        Ui.pill(v, bgC, 16f)
        v.findViewById<ImageView>(R.id.bannerIcon).apply {
            setImageResource(icon); setColorFilter(fgC)
        }
        v.findViewById<TextView>(R.id.bannerTitle).apply { this.text = title; setTextColor(fgC) }
        v.findViewById<TextView>(R.id.bannerText).apply { this.text = text; setTextColor(ctx.getColor(R.color.ink_soft)) }
        v.findViewById<MaterialButton>(R.id.bannerAction).apply {
            this.text = action
            backgroundTintList = ColorStateList.valueOf(fgC)
            setTextColor(ctx.getColor(R.color.white))
            setOnClickListener { onClick() }
        }
        box.addView(v)
    }

    // ---------- helpers ----------
    private fun openTxn(t: JSONObject) {
        // The sheet's callback triggers refresh, so the dashboard reloads after the sheet calls
        // back.
        val act = activity ?: return
        TxnSheet(act, t.optLong("id")) { refresh() }.show()
    }

    private fun openUrl(url: String) {
        // Blank text and the literal text "null" are ignored. runCatching swallows any failure to
        // start the view intent.
        if (url.isNullOrBlank() || url == "null") return
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }

    /**
     * This sets only the static icon, colour and label of a tile. statValue fills the number on
     * each render.
     */
    private fun setupStat(root: View, vId: Int, icon: Int, label: String, fg: Int, bg: Int) {
        val v = root.findViewById<View>(vId)
        val ctx = root.context
        v.findViewById<ImageView>(R.id.statIcon).apply { setImageResource(icon); setColorFilter(ctx.getColor(fg)) }
        Ui.pill(v.findViewById<View>(R.id.statIconBox), ctx.getColor(bg), 12f)
        v.findViewById<TextView>(R.id.statLabel).text = label
    }

    private fun statValue(root: View, vId: Int, value: String) {
        root.findViewById<View>(vId).findViewById<TextView>(R.id.statValue).text = value
    }

    private fun greeting(): String {
        // Hours 5–11, 12–16 and 17–19 each map to their own greeting, and every other hour, 20
        // through 4, gets the night greeting. For example, hour 18 picks the evening one.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when (h) {
            in 5..11 -> "শুভ সকাল"
            in 12..16 -> "শুভ দুপুর"
            in 17..19 -> "শুভ সন্ধ্যা"
            else -> "শুভ রাত্রি"
        }
    }

    /**
     * Three-letter English day names are matched without regard to case and mapped to Bengali. Any
     * other label, for example "W1", passes through unchanged.
     */
    private fun dayLabel(en: String) = when (en.lowercase()) {
        "mon" -> "সোম"; "tue" -> "মঙ্গল"; "wed" -> "বুধ"; "thu" -> "বৃহঃ"
        "fri" -> "শুক্র"; "sat" -> "শনি"; "sun" -> "রবি"; else -> en
    }
}
