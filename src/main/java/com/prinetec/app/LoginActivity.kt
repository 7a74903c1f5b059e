/*
 * Signs the user in either with a typed email or mobile and password, or with a token read from a
 * scanned QR code, then hands over to MainActivity. If Prefs already reports a session, onCreate
 * forwards at once without building the screen. Both sign-in paths send a background request
 * through Bg.run, and its callback clears the busy state before either showing an error or calling
 * onLoggedIn. onLoggedIn saves the session, switches the service on and opens MainActivity, which
 * finishes this activity. The busy flag is shared by both paths so that a new attempt cannot start
 * while one is running.
 */
package com.prinetec.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

import org.json.JSONObject

/**
 * Login screen. Two ways in: email/mobile and password, or scanning the login QR
 * shown on the web dashboard.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var prefs: Prefs
    private lateinit var inputEmail: TextInputEditText
    private lateinit var inputPassword: TextInputEditText
    private lateinit var layoutEmail: TextInputLayout
    private lateinit var layoutPassword: TextInputLayout
    private lateinit var txtError: TextView
    private lateinit var btnLogin: MaterialButton
    private lateinit var progress: ProgressBar
    private lateinit var txtServer: TextView
    /**
     * Only setBusy changes this flag; startScan and passwordLogin return early while it is true.
     */
    private var busy = false

    /**
     * The launcher is created as a field initializer, so it is registered before the activity
     * starts. A null result means no code was read, and the screen stays as it is without any
     * message.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result: ScanIntentResult ->
        val raw = result.contents ?: return@registerForActivityResult // user cancelled
        handleQr(raw)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)

        // An active session skips straight to the dashboard.
        if (prefs.loggedIn) {
            openMain()
            // Returning before setContentView leaves every lateinit view unset, so nothing after
            // this point may touch them.
            return
        }

        setContentView(R.layout.activity_login)
        inputEmail = findViewById(R.id.inputEmail)
        inputPassword = findViewById(R.id.inputPassword)
        layoutEmail = findViewById(R.id.layoutEmail)
        layoutPassword = findViewById(R.id.layoutPassword)
        txtError = findViewById(R.id.txtError)
        btnLogin = findViewById(R.id.btnLogin)
        progress = findViewById(R.id.progress)
        txtServer = findViewById(R.id.txtServer)

        btnLogin.setOnClickListener { passwordLogin() }
        // Only the Done action submits the form; other editor actions return false so their
        // default handling still runs.
        inputPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { passwordLogin(); true } else false
        }
        findViewById<View>(R.id.cardQr).setOnClickListener { startScan() }
        txtServer.setOnClickListener { editServer() }

        renderServer()
    }

    private fun renderServer() {
        val host = prefs.server.removePrefix("https://").removePrefix("http://")
        txtServer.text = "সার্ভার: $host  ·  পরিবর্তন"
    }

    // ── QR scan ───────────────────────────────────────────────────────────────

    private fun startScan() {
        if (busy) return
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("ওয়েবসাইটের ড্যাশবোর্ডে দেখানো Surokkha Pay QR কোডটি স্ক্যান করুন")
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setCaptureActivity(PortraitCaptureActivity::class.java)
        scanner.launch(options)
    }

    private fun handleQr(raw: String) {
        // Text that is not JSON gives a null json and falls through to the error below.
        val json = runCatching { JSONObject(raw) }.getOrNull()
        val t = json?.optString("t") ?: ""
        val app = json?.optString("app") ?: ""
        // The token must be at least 16 characters long. The "app" field is optional, but when it
        // is present it must equal "spay". For example, a 20-character "t" with no "app" passes,
        // while {"t":"short"} is rejected.
        if (json == null || t.length < 16 || (app.isNotEmpty() && app != "spay")) {
            showError("এটি Surokkha Pay লগইন QR নয়। ড্যাশবোর্ড → Surokkha Pay → \"অ্যাপে লগইন QR\" থেকে স্ক্যান করুন।")
            return
        }
        // The "u" value is used only when it starts with "http". Otherwise the configured server
        // is used, so a QR code without "u" logs in without showing the dialog.
        val qrServer = json.optString("u").takeIf { it.startsWith("http") }
            ?.let { Prefs.normalizeServer(it) } ?: prefs.server

        // If the QR points at a server other than the configured one, ask before logging in.
        if (!qrServer.equals(prefs.server, ignoreCase = true)) {
            MaterialAlertDialogBuilder(this)
                .setTitle("নতুন সার্ভার")
                .setMessage("এই QR কোডটি ${qrServer.removePrefix("https://").removePrefix("http://")} সার্ভারের। আপনি কি নিশ্চিত এটি আপনার নিজের ওয়েবসাইট? অচেনা হলে বাতিল করুন — আপনার পেমেন্ট SMS ওই সার্ভারে যাবে।")
                .setPositiveButton("হ্যাঁ, লগইন করুন") { _, _ -> qrLogin(qrServer, t) }
                .setNegativeButton("বাতিল", null)
                .show()
            // The user can continue only through the positive button; cancelling does nothing
            // more. The QR server is passed to qrLogin and is not written to prefs.server here.
            return
        }
        qrLogin(qrServer, t)
    }

    private fun qrLogin(server: String, token: String) {
        setBusy(true)
        Bg.run({ Api(this).qrLogin(server, token) }) { result ->
            setBusy(false)
            // busy is reset before dispatching, so a failed attempt can be retried straight away.
            result
                .onSuccess { onLoggedIn(server, it) }
                .onFailure { showError(Api.friendly(it)) }
        }
    }

    // ── Password ─────────────────────────────────────────────────────────────

    private fun passwordLogin() {
        if (busy) return
        val email = inputEmail.text?.toString()?.trim().orEmpty()
        // The email is trimmed but the password is not, so spaces in the password are kept.
        val password = inputPassword.text?.toString().orEmpty()

        layoutEmail.error = null
        layoutPassword.error = null
        // Only the first empty field is flagged, because each check returns on its own.
        if (email.isEmpty()) { layoutEmail.error = "ইমেইল বা মোবাইল নম্বর দিন"; return }
        if (password.isEmpty()) { layoutPassword.error = "পাসওয়ার্ড দিন"; return }

        // The server is read once, so onLoggedIn records the same server that the request used.
        val server = prefs.server
        setBusy(true)
        Bg.run({ Api(this).login(server, email, password) }) { result ->
            setBusy(false)
            result
                .onSuccess { onLoggedIn(server, it) }
                .onFailure { showError(Api.friendly(it)) }
        }
    }

    private fun onLoggedIn(server: String, res: JSONObject) {
        Session.save(this, server, res)
        // The service is switched on after every successful login.
        prefs.serviceEnabled = true
        openMain()
    }

    private fun openMain() {
        // The "fresh_login" extra is also set on the early path from onCreate, even though no
        // login happened there.
        startActivity(Intent(this, MainActivity::class.java).putExtra("fresh_login", true))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    // ── Server override (advanced) ───────────────────────────────────────────

    private fun editServer() {
        val input = EditText(this).apply {
            setText(prefs.server)
            setSingleLine()
            // Moves the cursor to the end of the current address.
            setSelection(text.length)
        }
        val box = FrameLayout(this).apply {
            val m = Ui.dp(this@LoginActivity, 20f)
            setPadding(m, Ui.dp(this@LoginActivity, 8f), m, 0)
            addView(input)
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("সার্ভার ঠিকানা")
            .setMessage("সাধারণত পরিবর্তনের দরকার নেই। QR দিয়ে লগইন করলে ঠিকানা অটো সেট হয়।")
            .setView(box)
            .setPositiveButton("সেভ") { _, _ ->
                prefs.server = input.text.toString()
                renderServer()
            }
            .setNeutralButton("ডিফল্ট") { _, _ ->
                prefs.server = AppConfig.DEFAULT_SERVER
                renderServer()
            }
            .setNegativeButton("বাতিল", null)
            .show()
    }

    private fun setBusy(b: Boolean) {
        busy = b
        btnLogin.isEnabled = !b
        btnLogin.text = if (b) "অপেক্ষা করুন…" else "লগইন করুন"
        progress.visibility = if (b) View.VISIBLE else View.GONE
        // The error is hidden only when work starts; on failure, showError makes it visible again.
        if (b) txtError.visibility = View.GONE
    }

    private fun showError(msg: String) {
        // This does not change busy; callers either reset it first or were never busy, as in
        // handleQr.
        txtError.text = msg
        txtError.visibility = View.VISIBLE
    }
}
