package com.prinetec.app

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.client.android.Intents
import com.prinetec.stub.PayServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val server = startServer()
    @After fun stop() = server.stop()

    private fun login() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun <T : View> LoginActivity.v(id: Int) = findViewById<T>(id)
    private fun err(a: LoginActivity) = a.v<TextView>(R.id.txtError)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun started(a: Activity): Intent? {
        waitFor { shadowOf(a).peekNextStartedActivity() != null || a.isFinishing }
        return shadowOf(a).nextStartedActivity
    }

    private fun assertMain(a: Activity) {
        val i = started(a)!!
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertTrue(Prefs(app()).loggedIn)
        assertEquals(server.url, Prefs(app()).server)
        assertTrue(a.isFinishing)
    }

    private fun scan(a: LoginActivity, raw: String) {
        a.v<View>(R.id.cardQr).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(PortraitCaptureActivity::class.java.name, i.component!!.className)
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, raw))
    }

    @Test fun passwordLogin() {
        val a = login()
        val email = a.v<TextView>(R.id.inputEmail)
        val pass = a.v<TextView>(R.id.inputPassword)
        a.v<View>(R.id.btnLogin).performClick()
        assertNotNull(a.v<TextInputLayout>(R.id.layoutEmail).error)
        email.text = PayServer.EMAIL
        a.v<View>(R.id.btnLogin).performClick()
        assertNull(a.v<TextInputLayout>(R.id.layoutEmail).error)
        assertNotNull(a.v<TextInputLayout>(R.id.layoutPassword).error)
        assertTrue(a.v<View>(R.id.btnLogin).isEnabled)

        pass.text = "wrong"
        a.v<View>(R.id.btnLogin).performClick()
        val msg = runCatching { Api(app()).login(server.url, PayServer.EMAIL, "wrong") }.exceptionOrNull()!!.message
        waitFor { err(a).visibility == View.VISIBLE }
        assertEquals(msg, err(a).text.toString())
        assertFalse(Prefs(app()).loggedIn)
        assertNull(shadowOf(a).nextStartedActivity)

        pass.text = PayServer.PASSWORD
        a.v<View>(R.id.btnLogin).performClick()
        assertMain(a)
    }

    @Test fun qrLogin() {
        val a = login()
        for (raw in listOf("hello", JSONObject().put("t", "short").toString())) {
            err(a).visibility = View.GONE
            scan(a, raw)
            assertEquals(View.VISIBLE, err(a).visibility)
            assertTrue(err(a).text.isNotEmpty())
        }
        scan(a, JSONObject().put("t", PayServer.QR_TOKEN).put("u", "https://other.example").toString())
        assertTrue(dialog()!!.isShowing)
        idle()
        assertFalse(Prefs(app()).loggedIn)
        assertNull(shadowOf(a).nextStartedActivity)
        dialog()!!.getButton(BUTTON_NEGATIVE).performClick()

        scan(a, JSONObject().put("t", PayServer.QR_TOKEN).put("u", server.url).toString())
        assertMain(a)
    }

    @Test fun serverDialog() {
        val a = login()
        val txt = a.v<TextView>(R.id.txtServer)
        fun change(typed: String, button: Int) {
            txt.performClick()
            val d = dialog()!!
            d.window!!.decorView.allViews.filterIsInstance<EditText>().first().setText(typed)
            d.getButton(button).performClick()
            idle()
        }
        change("example.org/", BUTTON_POSITIVE)
        assertEquals("https://example.org", Prefs(app()).server)
        assertTrue(txt.text.contains("example.org"))
        change("other.example", BUTTON_NEGATIVE)
        assertEquals("https://example.org", Prefs(app()).server)
        change("other.example", BUTTON_NEUTRAL)
        assertEquals(AppConfig.DEFAULT_SERVER, Prefs(app()).server)
        assertTrue(txt.text.contains(AppConfig.DEFAULT_SERVER.substringAfter("://")))

        Prefs(app()).server = server.url
        loginAs(server)
        assertMain(login())
    }

    @Test fun expiredSessionReturnsToLogin() {
        loginAs(server)
        Api(app()).logout(server.url, Prefs(app()).token!!)
        val m = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { !Prefs(app()).loggedIn && shadowOf(m).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(m).nextStartedActivity.component!!.className)
        assertTrue(m.isFinishing)
        assertEquals(server.url, Prefs(app()).server)
    }
}
