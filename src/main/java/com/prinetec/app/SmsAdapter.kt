/*
 * RecyclerView adapter that shows a list of SmsRow entries, each in an item_sms row. set()
 * replaces the whole list and redraws every row. onBindViewHolder then fills the provider badge,
 * title, time, amount, state and message body.
 */
package com.prinetec.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SmsAdapter : RecyclerView.Adapter<SmsAdapter.VH>() {
    /**
     * set() copies the elements in, so later changes to the caller's list do not appear.
     */
    private val items = mutableListOf<SmsRow>()

    class VH(v: View) : RecyclerView.ViewHolder(v)

    fun set(list: List<SmsRow>) {
        // Redraws everything, with no per-item change notices.
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_sms, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val v = holder.itemView
        val s = items[position]
        Ui.badge(v.findViewById(R.id.txtBadge), Fmt.providerLabel(s.provider).take(1),
            Fmt.methodColor(s.provider))
        v.findViewById<TextView>(R.id.txtTitle).text =
            "${Fmt.providerLabel(s.provider)} · ${s.trxId ?: s.sender}"
        v.findViewById<TextView>(R.id.txtTime).text = s.received
        v.findViewById<TextView>(R.id.txtAmount).text =
            if (s.amount > 0) Fmt.money(s.amount) else ""
        Ui.tone(v.findViewById(R.id.txtState), Fmt.smsState(v.context, s.status))
        v.findViewById<TextView>(R.id.txtBody).text = s.message
    }
}
