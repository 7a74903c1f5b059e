package com.prinetec.app

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    private val server = startServer()
    @After fun stop() = server.stop()

    @Test fun passwordLoginOpensMain() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<TextView>(R.id.inputEmail).text = com.prinetec.stub.PayServer.EMAIL
        a.findViewById<TextView>(R.id.inputPassword).text = com.prinetec.stub.PayServer.PASSWORD
        a.findViewById<TextView>(R.id.btnLogin).performClick()
        waitFor { shadowOf(a).nextStartedActivity != null }
        assertEquals(true, Prefs(app()).loggedIn)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<TextView>(R.id.txtBusiness).text.isNotEmpty() && !Prefs(app()).dashboardJson.isNullOrEmpty() }
        main.openTab("payments"); main.openTab("sms"); main.openTab("settings")
        waitFor { main.findViewById<TextView>(R.id.txtDevice) != null }
    }
}
