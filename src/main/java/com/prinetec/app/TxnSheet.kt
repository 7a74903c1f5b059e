package com.prinetec.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.json.JSONObject

/**
 * A payment's details in a bottom sheet, with Approve and Reject while it isn't completed.
 * [onChange] gets the updated transaction after either succeeds.
 */
class TxnSheet(
    private val activity: Activity,
    private val id: Long,
    private val onChange: (JSONObject) -> Unit
) {
    private val dialog = BottomSheetDialog(activity)
    private val root: View = LayoutInflater.from(activity).inflate(R.layout.sheet_txn, null)
    private val btnApprove: MaterialButton = root.findViewById(R.id.btnApprove)
    private val btnReject: MaterialButton = root.findViewById(R.id.btnReject)

    fun show() {
        dialog.setContentView(root)
        btnApprove.setOnClickListener { act { Api(activity).approve(id) } }
        btnReject.setOnClickListener { askNote() }
        dialog.show()

        val progress = root.findViewById<View>(R.id.sheetProgress)
        progress.visibility = View.VISIBLE
        Bg.run({ Api(activity).transaction(id).getJSONObject("transaction") }) { r ->
            progress.visibility = View.GONE
            r.onSuccess { render(it) }
            r.onFailure {
                if (!Session.handleExpired(activity, it)) toast(Api.friendly(it))
                dialog.dismiss()
            }
        }
    }

    private fun render(t: JSONObject) {
        fun vis(b: Boolean) = if (b) View.VISIBLE else View.GONE
        val content = root.findViewById<View>(R.id.sheetContent)
        content.visibility = View.VISIBLE
        // The included item_txn shows the payment exactly as its list row does.
        TxnBinder.bind(content, t) {}

        val rows = root.findViewById<LinearLayout>(R.id.rows)
        // One label/value line; blank or "null" values (optString of a JSON null) are skipped.
        fun row(label: String, value: String) {
            if (value.isBlank() || value == "null") return
            val line = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, Ui.dp(activity, 6f), 0, Ui.dp(activity, 6f))
            }
            line.addView(TextView(activity).apply {
                text = label
                setTextColor(activity.getColor(R.color.muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            line.addView(TextView(activity).apply {
                text = value
                setTextColor(activity.getColor(R.color.ink))
            })
            rows.addView(line)
        }
        row("ইনভয়েস", t.optString("invoice_id"))
        row("মাধ্যম", t.optString("method"))
        row("Trx ID", t.optString("trx_id"))
        row("সময়", t.optString("created_at"))

        // optJSONObject gives null for a JSON null too, so both hide the SMS.
        val sms = t.optJSONObject("sms")
        root.findViewById<View>(R.id.txtSmsLabel).visibility = vis(sms != null)
        root.findViewById<TextView>(R.id.txtSms).apply {
            text = sms?.optString("message")
            visibility = vis(sms != null)
        }
        root.findViewById<View>(R.id.txtReviewHint).visibility = vis(t.optBoolean("needs_review"))
        root.findViewById<View>(R.id.actions).visibility = vis(t.optString("status") != "completed")
    }

    /** Asks for the reject note, built like LoginActivity's server dialog. */
    private fun askNote() {
        val input = EditText(activity).apply {
            hint = "কারণ লিখুন"
            setSingleLine()
        }
        val box = FrameLayout(activity).apply {
            val m = Ui.dp(activity, 20f)
            setPadding(m, Ui.dp(activity, 8f), m, 0)
            addView(input)
        }
        MaterialAlertDialogBuilder(activity)
            .setTitle("পেমেন্ট রিজেক্ট করবেন?")
            .setView(box)
            .setPositiveButton("রিজেক্ট") { _, _ ->
                val note = input.text.toString().trim()
                act { Api(activity).reject(id, note) }
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    /** Runs approve or reject; a success hands the updated payment back and closes the sheet. */
    private fun act(call: () -> JSONObject) {
        btnApprove.isEnabled = false
        btnReject.isEnabled = false
        Bg.run(call) { r ->
            btnApprove.isEnabled = true
            btnReject.isEnabled = true
            r.onSuccess {
                toast(it.optString("message"))
                onChange(it.getJSONObject("transaction"))
                dialog.dismiss()
            }
            r.onFailure { if (!Session.handleExpired(activity, it)) toast(Api.friendly(it)) }
        }
    }

    private fun toast(msg: String) = Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
}
