package com.prinetec.app

import android.os.Looper
import com.prinetec.stub.PayServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's context in a Robolectric test. */
fun app(): android.app.Application = RuntimeEnvironment.getApplication()

/** Starts the server stand-in and points the app's own server setting at it. */
fun startServer(): PayServer = PayServer().start().also { Prefs(app()).server = it.url }

/** Logs in with the seeded account through the app's Api and Session, as LoginActivity does. */
fun loginAs(server: PayServer) {
    Session.save(app(), server.url, Api(app()).login(server.url, PayServer.EMAIL, PayServer.PASSWORD))
}

/** Runs the main looper until [done] holds: Bg's pool answers on it from real threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
