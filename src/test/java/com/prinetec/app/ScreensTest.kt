package com.prinetec.app

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.materialswitch.MaterialSwitch
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val server = startServer()
    private val api get() = Api(app())
    private lateinit var ctl: ActivityController<MainActivity>
    private val main get() = ctl.get()

    @Before fun up() {
        SmsStore.get(app()).clearAll()
        loginAs(server)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After fun stop() = server.stop()

    private fun root(tag: String) = main.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    private fun shown() = listOf("home", "payments", "sms", "settings")
        .filter { main.supportFragmentManager.findFragmentByTag(it)!!.isVisible }
    private fun txt(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun list() = root("payments").findViewById<RecyclerView>(R.id.list)
    private fun rows() = list().adapter!!.itemCount
    private fun row(i: Int): View = list().run {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
        findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun label(status: String) = Fmt.txnStatus(main, status, false).label
    private fun status(id: Long) = api.transaction(id).getJSONObject("transaction")
    private fun err(call: () -> Any) = runCatching(call).exceptionOrNull()!!.message
    private fun payments() {
        main.openTab("payments")
        waitFor { rows() == 20 && !root("payments").findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing }
    }

    /** Opens row [i]'s sheet and waits for its details. */
    private fun sheet(i: Int): Dialog {
        row(i).performClick()
        val d = ShadowDialog.getLatestDialog()
        waitFor { d.findViewById<View>(R.id.sheetContent).visibility == View.VISIBLE }
        return d
    }

    @Test fun tabsSwitchAndSyncRefreshesVisibleTab() {
        assertEquals(listOf("home"), shown())
        main.findViewById<View>(R.id.nav_settings).performClick()
        assertEquals(listOf("settings"), shown())
        main.openTab("sms")
        assertEquals(listOf("sms"), shown())
        payments()
        assertEquals(listOf("payments"), shown())
        api.approve(1025)
        SyncEvents.changed()
        waitFor { txt(row(0), R.id.txtStatus) == label("completed") }
    }

    @Test fun homeShowsDashboardBannersAndTaps() {
        val d = api.dashboard()
        val s = d.getJSONObject("stats")
        val home = root("home")
        val recent = home.findViewById<LinearLayout>(R.id.recentList)
        waitFor { recent.childCount == d.getJSONArray("recent").length() }
        assertEquals(d.getJSONObject("merchant").getString("business_name"), txt(home, R.id.txtBusiness))
        assertEquals(Fmt.money(s.getDouble("today")), txt(home, R.id.txtToday))
        assertEquals("${s.getInt("review")}", txt(home.findViewById(R.id.statReview), R.id.statValue))
        assertEquals(d.getJSONArray("recent").getJSONObject(0).getString("name"), txt(recent.getChildAt(0), R.id.txtName))
        // SMS permission, unpaid subscription, review count
        val box = home.findViewById<LinearLayout>(R.id.bannerBox)
        assertEquals(3, box.childCount)
        assertTrue(txt(box.getChildAt(2), R.id.bannerTitle).startsWith("${s.getInt("review")} "))
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_SMS)
        ctl.pause().resume()
        assertEquals(2, box.childCount)
        box.getChildAt(1).findViewById<View>(R.id.bannerAction).performClick()
        assertEquals(listOf("payments"), shown())
        main.openTab("home")
        home.findViewById<View>(R.id.statSms).performClick()
        assertEquals(listOf("sms"), shown())
        main.openTab("home")
        home.findViewById<View>(R.id.btnSeeAll).performClick()
        assertEquals(listOf("payments"), shown())
    }

    @Test fun paymentsFilterSearchAndNextPage() {
        payments()
        val count = root("payments").findViewById<TextView>(R.id.txtCount)
        assertTrue(count.text.contains(" 25 "))
        row(0)
        list().scrollBy(0, 4000)
        waitFor { rows() == 25 }

        root("payments").findViewWithTag<View>("review").performClick()
        val review = api.transactions("review", "", 1)
        waitFor { rows() == review.getJSONArray("items").length() }
        assertTrue(count.text.contains(" ${review.getInt("total")} "))

        val looper = shadowOf(Looper.getMainLooper())
        root("payments").findViewById<EditText>(R.id.inputSearch).setText("jahid")
        looper.idleFor(Duration.ofMillis(400))
        Thread.sleep(300)
        looper.idle()
        assertEquals(review.getJSONArray("items").length(), rows())
        looper.idleFor(Duration.ofMillis(100))
        val hit = api.transactions("review", "jahid", 1).getJSONArray("items")
        waitFor { rows() == hit.length() }
        assertEquals(hit.getJSONObject(0).getString("name"), txt(row(0), R.id.txtName))
    }

    @Test fun sheetApprovesRejectsAndShowsErrors() {
        payments()
        val a = sheet(0)
        a.findViewById<View>(R.id.btnApprove).performClick()
        waitFor { !a.isShowing }
        assertEquals("completed", status(1025).getString("status"))
        assertEquals(label("completed"), txt(row(0), R.id.txtStatus))
        assertEquals(View.GONE, sheet(1).findViewById<View>(R.id.actions).visibility)

        sheet(2).findViewById<View>(R.id.btnReject).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.window!!.decorView.allViews.filterIsInstance<EditText>().first().setText("wrong amount")
        ask.getButton(BUTTON_POSITIVE).performClick()
        waitFor { txt(row(2), R.id.txtStatus) == label("cancelled") }
        assertEquals("wrong amount", status(1023).getString("note"))
        assertEquals("cancelled", status(1023).getString("status"))

        // a cancelled payment keeps its actions; the server refuses the approve
        val c = sheet(2)
        c.findViewById<View>(R.id.btnApprove).performClick()
        val refused = err { api.approve(1023) }
        waitFor { ShadowToast.getTextOfLatestToast() == refused }
        assertTrue(c.isShowing)

        val missing = err { api.transaction(9) }
        TxnSheet(main, 9) {}.show()
        waitFor { ShadowToast.getTextOfLatestToast() == missing }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun settingsModeServiceAndLogout() {
        main.openTab("settings")
        val v = root("settings")
        val m = api.me().getJSONObject("merchant")
        assertEquals(m.getString("business_name"), txt(v, R.id.txtBusiness))
        assertTrue(txt(v, R.id.txtOwner).contains(m.getString("owner_email")))
        val auto = v.findViewById<MaterialSwitch>(R.id.switchAuto)
        assertFalse(auto.isEnabled)

        server.subscribed = true
        main.openTab("home")
        main.openTab("settings")
        waitFor { auto.isEnabled }
        auto.performClick()
        waitFor { Session.merchant(app()).optString("payment_mode") == "sms" && auto.isEnabled }
        assertEquals("sms", api.me().getJSONObject("merchant").getString("payment_mode"))
        assertTrue(auto.isChecked)

        v.findViewById<View>(R.id.switchService).performClick()
        assertFalse(Prefs(app()).serviceEnabled)
        assertEquals(PayService::class.java.name, shadowOf(app()).nextStoppedService.component!!.className)

        v.findViewById<View>(R.id.btnLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Prefs(app()).loggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
