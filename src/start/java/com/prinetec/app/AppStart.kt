package com.prinetec.app

import android.Manifest.permission.*
import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import com.prinetec.stub.PayServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The app's start (mvn -Pstart test): runs it against the stand-in and writes target/screens/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test fun start() {
        val server = PayServer().start()
        try { run(server.url) } finally { server.stop() }
    }

    private fun run(url: String) {
        // as if the user allowed what the app asks for
        shadowOf(app()).grantPermissions(RECEIVE_SMS, READ_SMS, POST_NOTIFICATIONS)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.txtServer).performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.window!!.decorView.allViews.filterIsInstance<EditText>().first().setText(url)
        d.getButton(BUTTON_POSITIVE).performClick()
        settle()
        check(Prefs(app()).server == url)
        login.findViewById<TextView>(R.id.inputEmail).text = PayServer.EMAIL
        login.findViewById<TextView>(R.id.inputPassword).text = PayServer.PASSWORD
        settle()
        shot("login", login.window.decorView)
        login.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { Prefs(app()).loggedIn }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        waitFor { main.findViewById<TextView>(R.id.txtBusiness).text.isNotEmpty() }
        val nav = main.findViewById<View>(R.id.bottomNav)
        for ((tab, item) in mapOf("home" to R.id.nav_home, "payments" to R.id.nav_payments,
                "sms" to R.id.nav_sms, "settings" to R.id.nav_settings)) {
            nav.findViewById<View>(item).performClick()
            settle()
            shot(tab, main.window.decorView)
        }
        nav.findViewById<View>(R.id.nav_payments).performClick()
        val list = main.supportFragmentManager.findFragmentByTag("payments")!!.requireView()
            .findViewById<RecyclerView>(R.id.list)
        settle()
        list.getChildAt(0).performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor { sheet.findViewById<View>(R.id.sheetContent).visibility == View.VISIBLE }
        settle()
        shot("sheet", main.window.decorView, sheet)
    }

    /** Lets the calls land and the animations end. */
    private fun settle() = repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /** Draws the windows bottom to top, a dialog's over a dimmed one, into target/screens/[name].png. */
    private fun shot(name: String, vararg views: View) {
        val bmp = Bitmap.createBitmap(views[0].width, views[0].height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        views.forEachIndexed { i, v ->
            if (i > 0) c.drawColor(0x99000000.toInt())
            v.draw(c)
        }
        val f = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${f.path}")
    }
}
