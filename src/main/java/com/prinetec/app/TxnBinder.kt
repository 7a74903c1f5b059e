/*
 * Fills one item_txn row from a transaction JSON object and wires the row click to pass that same
 * object back. The row shows the name (falling back to invoice_id), an initials badge colored by
 * method_key, a meta line, the amount and a status tone.
 */
package com.prinetec.app

import android.view.View
import android.widget.TextView

import org.json.JSONObject

object TxnBinder {
    fun bind(view: View, t: JSONObject, onClick: (JSONObject) -> Unit) {
        // optString() yields the literal "null" for a JSON null; treat that and blank values as absent.
        fun clean(v: String?) = v?.takeIf { it.isNotBlank() && it != "null" }
        val name = clean(t.optString("name")) ?: t.optString("invoice_id")
        val method = clean(t.optString("method"))
        val trx = clean(t.optString("trx_id"))

        val badge = view.findViewById<TextView>(R.id.txtBadge)
        Ui.badge(badge, Fmt.initials(name), Fmt.methodColor(clean(t.optString("method_key"))))

        view.findViewById<TextView>(R.id.txtName).text = name
        // Absent parts are skipped rather than left as gaps. For example, method "M", a blank
        // trx_id and created_at "T" give "M · T".
        val meta = listOfNotNull(method, trx, clean(t.optString("created_at"))).joinToString(" · ")
        view.findViewById<TextView>(R.id.txtMeta).text = meta
        // A missing amount is shown as 0.0.
        view.findViewById<TextView>(R.id.txtAmount).text = Fmt.money(t.optDouble("amount", 0.0))

        val st = view.findViewById<TextView>(R.id.txtStatus)
        // The status tone comes from both status and needs_review, so a flagged row can read
        // differently from its raw status.
        Ui.tone(st, Fmt.txnStatus(view.context, t.optString("status"), t.optBoolean("needs_review")))

        view.setOnClickListener { onClick(t) }
    }
}
