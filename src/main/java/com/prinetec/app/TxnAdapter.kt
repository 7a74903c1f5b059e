/*
 * Holds transaction JSON objects for a RecyclerView and hands each row to TxnBinder along with the
 * click callback given at construction. set replaces the whole list, append adds a page at the
 * end, and replace swaps a single row matched by id.
 */
package com.prinetec.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import org.json.JSONObject

class TxnAdapter(private val onClick: (JSONObject) -> Unit) :
    RecyclerView.Adapter<TxnAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v)

    private val items = ArrayList<JSONObject>()

    fun set(list: List<JSONObject>) { items.clear(); items.addAll(list); notifyDataSetChanged() }

    fun append(list: List<JSONObject>) {
        val start = items.size
        items.addAll(list)
        // Notifies only the new range starting at the old size, so existing rows are not rebound.
        notifyItemRangeInserted(start, list.size)
    }

    fun replace(updated: JSONObject) {
        // Ids are read with optLong, which gives 0 when absent. Only the first match is updated,
        // and an id not in the list is ignored.
        val i = items.indexOfFirst { it.optLong("id") == updated.optLong("id") }
        if (i >= 0) { items[i] = updated; notifyItemChanged(i) }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_txn, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) =
        TxnBinder.bind(holder.itemView, items[position], onClick)
}
