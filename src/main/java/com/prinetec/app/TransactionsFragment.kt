/*
 * Shows a paged, filterable list of transactions from Api.transactions. Filter chips set status
 * and the search box sets query after a typing pause. Both of these, like swipe, re-show and
 * refresh(), call reload, which bumps generation and requests page 1; scrolling near the end
 * requests the next page. load snapshots status, query and generation, runs the request through
 * Bg.run, and applies the result only if no newer reload happened and the view still exists.
 * Tapping a row opens TxnSheet, whose update replaces that row in TxnAdapter.
 */
package com.prinetec.app

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import org.json.JSONArray
import org.json.JSONObject

class TransactionsFragment : Fragment(), Refreshable {
    /**
     * Keys are the status values passed to Api.transactions and stored as chip tags; values are
     * the chip labels. linkedMapOf keeps insertion order, so chips appear in this order with "all"
     * first.
     */
    private val filters = linkedMapOf(
        "all" to "সব",
        "review" to "রিভিউ দরকার",
        "completed" to "Paid",
        "pending" to "Pending",
        "failed" to "Failed",
        "cancelled" to "Cancelled",
    )
    /**
     * Current filter key and trimmed search text. load copies both before each request, so a later
     * change cannot alter a request already sent.
     */
    private var status = "all"
    private var query = ""

    private lateinit var adapter: TxnAdapter
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var txtEmpty: TextView
    private lateinit var txtCount: TextView
    /**
     * Pagination state: page is the last page applied, hasMore comes from the response, and
     * loading blocks overlapping requests.
     */
    private var page = 1
    private var hasMore = false
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_transactions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        swipe = view.findViewById(R.id.swipe)
        txtEmpty = view.findViewById(R.id.txtEmpty)
        txtCount = view.findViewById(R.id.txtCount)
        swipe.setColorSchemeResources(R.color.brand)
        swipe.setOnRefreshListener { reload() }

        adapter = TxnAdapter { open(it) }
        val list = view.findViewById<RecyclerView>(R.id.list)
        val lm = LinearLayoutManager(requireContext())
        list.layoutManager = lm
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Prefetches the next page once the last visible row is within four of the end
                // while scrolling down. With 20 rows, reaching index 16 triggers load(page + 1).
                if (dy > 0 && hasMore && !loading &&
                    lm.findLastVisibleItemPosition() >= adapter.itemCount - 4
                ) load(page + 1)
            }
        })

        val chips = view.findViewById<ChipGroup>(R.id.chips)
        for ((k, label) in filters) {
            val chip = Chip(requireContext()).apply {
                id = View.generateViewId()
                text = label
                tag = k
                isCheckable = true
                isChecked = k == status
                val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
                chipBackgroundColor = ColorStateList(states, intArrayOf(
                    context.getColor(R.color.brand), context.getColor(R.color.white)))
                setTextColor(ColorStateList(states, intArrayOf(
                    context.getColor(R.color.white), context.getColor(R.color.ink_soft))))
                chipStrokeWidth = Ui.dp(context, 1f).toFloat()
                chipStrokeColor = ColorStateList.valueOf(context.getColor(R.color.line))
                isCheckedIconVisible = false
            }
            chips.addView(chip)
        }
        chips.setOnCheckedStateChangeListener { group, ids ->
            val id = ids.firstOrNull() ?: return@setOnCheckedStateChangeListener
            val chip = group.findViewById<Chip>(id) ?: return@setOnCheckedStateChangeListener
            status = chip.tag as String
            reload()
        }

        val search = view.findViewById<EditText>(R.id.inputSearch)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString()?.trim() ?: ""
                // Cancelling and reposting restarts a 450 ms wait on every keystroke, so only a
                // pause in typing triggers reload.
                Bg.main.removeCallbacks(searchRunnable)
                Bg.main.postDelayed(searchRunnable, 450)
            }
        })
        reload()
    }

    private val searchRunnable = Runnable { reload() }
    /**
     * Counts reloads. A response is applied only if this still equals the value captured when its
     * request started.
     */
    private var generation = 0

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads each time the fragment becomes visible again after being hidden.
        if (!hidden) reload()
    }

    override fun refresh() = reload()

    override fun onDestroyView() {
        Bg.main.removeCallbacks(searchRunnable)
        super.onDestroyView()
    }

    private fun reload() {
        if (view == null) return
        // Bump the generation so any request still in flight is ignored when it
        // lands — otherwise an old response can overwrite a newer filter/search.
        generation++
        loading = false
        // Because loading was just cleared, page 1 is requested even while an older request is
        // pending; that older result is then dropped by the generation check.
        load(1)
    }

    private fun load(p: Int) {
        if (loading) return
        loading = true
        val gen = generation
        if (p == 1) swipe.isRefreshing = true
        val ctx = requireContext().applicationContext
        val s = status
        val q = query
        Bg.run({ Api(ctx).transactions(s, q, p) }) { r ->
            if (gen != generation || view == null) return@run
            loading = false
            swipe.isRefreshing = false
            r.onSuccess { res ->
                val arr: JSONArray? = res.optJSONArray("items")
                val items = arrayListOf<JSONObject>()
                if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { items.add(it) }
                page = res.optInt("page", p)
                hasMore = res.optBoolean("has_more")
                // Page 1 replaces the list, so a new filter or search discards old rows; later
                // pages are appended.
                if (p == 1) adapter.set(items) else adapter.append(items)
                txtCount.text = "মোট ${res.optInt("total")} টি পেমেন্ট"
                txtEmpty.text = if (q.isNotEmpty()) "\"$q\" এর সাথে কিছু মেলেনি।" else "এই তালিকায় কোনো পেমেন্ট নেই।"
                txtEmpty.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            }
            r.onFailure { err ->
                if (!Session.handleExpired(activity, err)) {
                    Toast.makeText(ctx, Api.friendly(err), Toast.LENGTH_SHORT).show()
                    // The error goes into the empty view only when there are no rows, so rows
                    // already loaded stay visible.
                    if (adapter.itemCount == 0) { txtEmpty.text = Api.friendly(err); txtEmpty.visibility = View.VISIBLE }
                }
            }
        }
    }

    private fun open(t: JSONObject) {
        val act = activity ?: return
        // When the sheet reports a change, the matching row is swapped in place by id.
        TxnSheet(act, t.optLong("id")) { updated -> adapter.replace(updated) }.show()
    }
}
