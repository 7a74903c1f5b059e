/*
 * Settings screen that shows the saved merchant and device details, two toggles and permission
 * status rows, and acts on taps. bind() copies the merchant and device JSON held by Session and
 * Prefs into the views while the binding flag is set, so the switch listeners ignore those
 * programmatic changes. refresh() and changeMode() call the server through Bg.run, store any
 * returned merchant or device object in Prefs, then call bind() so the screen shows what was
 * saved. The host activity must be a MainActivity, since the row handlers and bind() use its
 * permission helpers.
 */
package com.prinetec.app

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

class SettingsFragment : Fragment(), Refreshable {

    private lateinit var switchAuto: MaterialSwitch
    private lateinit var switchService: MaterialSwitch
    /**
     * True only while bind() writes values into the views. The switch listeners return early when
     * it is set, so restoring a checked state does not send a mode change or start or stop the
     * service.
     */
    private var binding = false   // programmatic toggle বাইন্ডিং-এ listener চালাবে না

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        switchAuto = view.findViewById(R.id.switchAuto)
        switchService = view.findViewById(R.id.switchService)

        // Auto Payment toggle → server এ payment mode পাঠাও
        switchAuto.setOnCheckedChangeListener { _, checked ->
            if (binding) return@setOnCheckedChangeListener
            // The server call happens only on a user toggle, and changeMode disables the switch
            // until the reply is handled.
            changeMode(checked)
        }
        // SMS Reader toggle → PayService চালু/বন্ধ
        switchService.setOnCheckedChangeListener { _, checked ->
            if (binding) return@setOnCheckedChangeListener
            val ctx = requireContext()
            // Saves the choice before starting or stopping the service, so a later bind() shows
            // the same state from Prefs.
            Prefs(ctx).serviceEnabled = checked
            if (checked) PayService.start(ctx) else PayService.stop(ctx)
        }

        // Hard cast: attaching this fragment to any other activity throws here.
        val main = activity as MainActivity
        view.findViewById<View>(R.id.rowSms).setOnClickListener {
            // Once the permission is granted, tapping the row opens the app's system settings
            // instead of asking again.
            if (main.granted(Manifest.permission.RECEIVE_SMS)) main.openAppSettings()
            else main.askPermissions()
        }
        view.findViewById<View>(R.id.rowNotif).setOnClickListener {
            if (main.notificationsAllowed()) main.openAppSettings()
            else main.askPermissions()
        }
        view.findViewById<View>(R.id.rowBattery).setOnClickListener {
            if (main.batteryExempt()) Toast.makeText(
                main, "ঠিক আছে — অ্যাপটি ব্যাটারি সেভার থেকে মুক্ত।", Toast.LENGTH_SHORT
            ).show() else main.requestBatteryExemption()
        }
        view.findViewById<View>(R.id.rowDashboard).setOnClickListener {
            // Uses the merchant's dashboard_url only when it starts with "http". Otherwise, for
            // example when it is blank, the URL is the saved server address plus a fixed path.
            val url = Session.merchant(main).optString("dashboard_url")
                .takeIf { it.startsWith("http") } ?: Prefs(main).server + "/user/surokkha-pay"
            // runCatching drops the failure when no app can open the link.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }

        view.findViewById<View>(R.id.btnLogout).setOnClickListener {
            MaterialAlertDialogBuilder(main)
                .setTitle("লগআউট করবেন?")
                .setMessage("লগআউট করলে এই ফোন থেকে পেমেন্ট SMS আর সার্ভারে যাবে না।")
                .setPositiveButton("লগআউট") { _, _ -> Session.logout(main) }
                .setNegativeButton("বাতিল", null)
                .show()
        }
        // bind() fills the views from saved data at once, and refresh() then fetches fresh data
        // and binds again on success.
        bind()
        refresh()
    }

    override fun onResume() {
        super.onResume()
        // Rebinds on return so permission and battery states changed in system settings show up.
        // The check skips a resume with no view.
        if (view != null) bind()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Refetches only when the fragment becomes visible, not when it is hidden.
        if (!hidden) refresh()
    }

    override fun refresh() {
        if (view == null) return
        val ctx = requireContext().applicationContext
        Bg.run({ Api(ctx).me() }) { r ->
            if (view == null) return@run
            r.onSuccess {
                it.optJSONObject("merchant")?.let { o -> Prefs(ctx).merchantJson = o.toString() }
                it.optJSONObject("device")?.let { o -> Prefs(ctx).deviceJson = o.toString() }
                bind()
            }
            r.onFailure { Session.handleExpired(activity, it) }
        }
    }

    private fun bind() {
        val v = view ?: return
        val main = activity as? MainActivity ?: return
        val m = Session.merchant(main)
        val d = Session.device(main)
        binding = true

        val name = m.optString("business_name").ifBlank { "Surokkha Pay" }
        v.findViewById<TextView>(R.id.txtAvatar).text = Fmt.initials(name)
        v.findViewById<TextView>(R.id.txtBusiness).text = name
        // Drops blank parts and the literal text "null", so a single present value shows without a
        // separator.
        v.findViewById<TextView>(R.id.txtOwner).text =
            listOf(m.optString("owner_name"), m.optString("owner_email"))
                .filter { it.isNotBlank() && it != "null" }.joinToString(" · ")

        val plan = v.findViewById<TextView>(R.id.txtPlan)
        val subscribed = m.optBoolean("subscribed")
        // Same filter for expires_at. When present, it is appended after the plan name.
        val expires = m.optString("expires_at").takeIf { it.isNotBlank() && it != "null" }
        plan.text = (m.optString("plan").ifBlank { "প্ল্যান নেই" }) +
                (expires?.let { " · $it পর্যন্ত" } ?: "")
        plan.setTextColor(main.getColor(if (subscribed) R.color.gold_ink else R.color.white))
        Ui.pill(plan, main.getColor(if (subscribed) R.color.gold else R.color.danger))

        val sms = m.optString("payment_mode") == "sms"
        switchAuto.isChecked = sms
        // The toggle can be changed only while subscribed, but its checked state still follows
        // payment_mode. So an unsubscribed merchant in sms mode sees it on but disabled.
        switchAuto.isEnabled = subscribed
        v.findViewById<TextView>(R.id.txtAutoSub).text = when {
            !subscribed -> "সাবস্ক্রিপশন সক্রিয় থাকলে চালু করা যাবে"
            sms -> "SMS মিললে পেমেন্ট নিজে থেকে Paid হবে"
            else -> "বন্ধ — প্রতিটি পেমেন্ট নিজে approve করতে হবে"
        }

        switchService.isChecked = Prefs(main).serviceEnabled
        state(v.findViewById(R.id.stateSms),
            main.granted(Manifest.permission.RECEIVE_SMS) && main.granted(Manifest.permission.READ_SMS))
        state(v.findViewById(R.id.stateNotif), main.notificationsAllowed())
        state(v.findViewById(R.id.stateBattery), main.batteryExempt())

        val device = d.optString("name").ifBlank { Api.deviceName() }
        val count = d.optInt("sms_count")
        val login = d.optString("login")
        v.findViewById<TextView>(R.id.txtDevice).text =
            "$device · $count টি SMS পাঠিয়েছে" + if (login == "qr") " · QR লগইন" else ""
        v.findViewById<TextView>(R.id.txtVersion).text =
            "Surokkha Pay v1.0.0 · " + Prefs(main).server.removePrefix("https://").removePrefix("http://")

        binding = false
    }

    /**
     * Styles a status label with the brand tone when ok and the danger tone otherwise.
     */
    private fun state(tv: TextView, ok: Boolean) {
        val ctx = tv.context
        Ui.tone(tv, if (ok) Fmt.Tone("চালু", ctx.getColor(R.color.brand), ctx.getColor(R.color.mint_bg))
        else Fmt.Tone("চালু করুন", ctx.getColor(R.color.danger), ctx.getColor(R.color.danger_bg)))
    }

    private fun changeMode(sms: Boolean) {
        val ctx = requireContext().applicationContext
        // Blocks further toggles until the reply arrives. The bind() at the end re-enables the
        // switch according to the subscription.
        switchAuto.isEnabled = false
        Bg.run({ Api(ctx).setMode(if (sms) "sms" else "manual") }) { r ->
            if (view == null) return@run
            r.onSuccess {
                it.optJSONObject("merchant")?.let { o -> Prefs(ctx).merchantJson = o.toString() }
                Toast.makeText(ctx, it.optString("message"), Toast.LENGTH_SHORT).show()
            }
            r.onFailure {
                // An error toast is shown only when handleExpired returns false.
                if (!Session.handleExpired(activity, it))
                    Toast.makeText(ctx, Api.friendly(it), Toast.LENGTH_LONG).show()
            }
            // On failure this resets the switch to the saved mode, which undoes the user's toggle.
            bind()   // saved merchant value ধরে আবার মিলিয়ে নাও
        }
    }
}
