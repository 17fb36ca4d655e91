/*
 * Tests shooting through the board activity and the tag screens. Each test launches the app, signs
 * in and reaches a screen through App's helpers. board starts the WulianCameraShootActivity that
 * the main activity asked for, using the very intent it sent, so its result can be fed back later.
 * onWifi sets the SSID that the shooting screen reads. The tag test checks how FloawLayout places
 * the chips and how taps change their colours.
 */
package com.cylavia.KuaiPai

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File

/** Camera-board shooting through the vendor SDK's stand-in, and the tag chooser. */
@RunWith(RobolectricTestRunner::class)
class BoardAndTagsTest {

    private fun onWifi(ssid: String) {
        // The SSID is set on the shadow WifiManager's connection info, which the shooting screen
        // shows and checks before a capture.
        val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(wifi).setConnectionInfo(info)
    }

    private fun board(from: MainActivity) =
            Robolectric.buildActivity(WulianCameraShootActivity::class.java, shadowOf(from).peekNextStartedActivityForResult().intent).setup().get()

    @Test
    fun boardShotsReturnWithTheirNamesAndOpenTheUploadScreen() {
        onWifi("Board-01")
        val activity = App.launch()
        App.openProject(activity, App.signIn(activity)).findViewById<View>(R.id.use_wulian_btn).performClick()
        // The started request is kept so its result can later be returned through receiveResult as
        // the answer to this very request.
        val started = shadowOf(activity).peekNextStartedActivityForResult()
        val shooting = board(activity)
        assertEquals("当前连接wifi名称为:Board-01", shooting.findViewById<TextView>(R.id.wifissid_lable)!!.text.toString())

        val go = shooting.findViewById<Button>(R.id.go_shoot_btn)!!
        go.performClick()
        // Each capture adds one name to Datas. Waiting on the count keeps the next step from
        // starting while the first shot is still running.
        App.waitUntil("the first capture") { shooting.Datas.size == 1 }
        shooting.findViewById<EditText>(R.id.editText)!!.setText("客厅")
        // The second click waits until the button is enabled again.
        App.waitUntil("the button back") { go.isEnabled }
        go.performClick()
        App.waitUntil("the second capture") { shooting.Datas.size == 2 }
        // The first shot, taken with no text typed, got the default name, and the second took the
        // typed one.
        assertEquals(listOf("全景", "客厅"), shooting.SceneNames)
        // Every listed name must be a file in picturePath holding more than 100 bytes.
        shooting.Datas.forEach { assertTrue(File(shooting.picturePath, it).length() > 100) }
        App.idle()
        // After idle, the list shows one row per shot.
        assertEquals(2, shooting.findViewById<RecyclerView>(R.id.recycler_view)!!.childCount)

        shooting.findViewById<View>(R.id.finish_btn)!!.performClick()
        assertTrue(shooting.isFinishing)
        val result = shadowOf(shooting)
        // The board activity finishes with result code 2020. Passing that result back through
        // receiveResult makes the main activity take over the shot names and files and open the
        // upload screen.
        assertEquals(2020, result.resultCode)
        shadowOf(activity).receiveResult(started.intent, result.resultCode, result.resultIntent)
        App.waitUntil("the upload screen") { App.screen(activity) is UploadFragment }
        assertEquals(listOf("全景", "客厅"), activity.photosTitle)
        assertEquals(shooting.Datas, activity.photos)
    }

    @Test
    fun boardShootingWithoutPhotosOrLocationSaysSo() {
        onWifi("Board-01")
        val activity = App.launch()
        App.signIn(activity)
        // The camera screen is put in place directly rather than reached through a project.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, ReadyFragment()).commit()
        App.idle()
        App.screen(activity)!!.view!!.findViewById<View>(R.id.use_wulian_btn).performClick()
        val shooting = board(activity)
        // With no shots, finishing only shows a toast and the activity stays open.
        shooting.findViewById<View>(R.id.finish_btn)!!.performClick()
        assertEquals(" 您还没有拍摄任何全景照片", ShadowToast.getTextOfLatestToast())
        assertTrue(!shooting.isFinishing)

        val location = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With every location provider off, a second board activity asks through a dialog before
        // it requests location permission.
        location.allProviders.forEach { shadowOf(location).setProviderEnabled(it, false) }
        val noLocation = board(activity)
        App.idle()
        val ask = App.dialog() as android.support.v7.app.AlertDialog
        assertTrue(App.texts(ask.window!!.decorView).contains("连接相机需要读取wifi名称。"))
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.idle()
        // The positive answer requests fine location permission.
        assertTrue(shadowOf(noLocation).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        noLocation.findViewById<View>(R.id.go_shoot_btn)!!.performClick()
        // The wifi name cannot be read, so the shoot click is refused with a toast instead of
        // shooting.
        assertEquals("连接相机的wifi不正确，请退出重试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tagChipsWrapHighlightAndTheSheetTogglesSystemTags() {
        val activity = App.launch()
        App.signIn(activity, "li", "li123456") // a user with no tags of their own
        val tags = NewTagsFrament()
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, tags).commit()
        App.idle()
        val flow = tags.view!!.findViewById<FloawLayout>(R.id.flow)!!
        val chips = (0 until flow.childCount).map { flow.getChildAt(it) }
        // Twenty chips are expected. The last sits lower than the first, showing that the rows
        // wrapped, and none passes the layout's right edge.
        assertEquals(20, chips.size)
        assertTrue(chips.last().top > chips.first().top)
        assertTrue(chips.all { it.right <= flow.width })
        // By flow's arithmetic, the gap from one chip's right to the next chip's left is the first
        // chip's right margin plus the second's left margin, 60 here.
        assertEquals(chips[0].right + 60, chips[1].left)
        chips[3].performClick()
        // A tapped chip turns cyan, and the others stay light gray.
        assertEquals(Color.CYAN, (chips[3].background as ColorDrawable).color)
        assertEquals(Color.LTGRAY, (chips[2].background as ColorDrawable).color)

        val button = tags.view!!.findViewById<View>(R.id.test_button)!!
        // The user's tags come over the network, so the button is clicked on each poll until the
        // sheet tagged dialog appears.
        App.waitUntil("the user's tags") {
            button.performClick()
            activity.supportFragmentManager.executePendingTransactions()
            activity.supportFragmentManager.findFragmentByTag("dialog") != null
        }
        App.idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("dialog") as BottomDialog
        val sheetFlow = sheet.view!!.findViewById<FloawLayout>(R.id.flow)!!
        // The sheet lists its tags in this order.
        assertEquals(listOf("客厅", "卧室", "厨房"), App.texts(sheetFlow))
        val chip = sheetFlow.getChildAt(1)
        chip.performClick()
        assertEquals(Color.CYAN, (chip.background as ColorDrawable).color)
        // A second tap on the same chip undoes the first.
        chip.performClick()
        assertEquals(Color.LTGRAY, (chip.background as ColorDrawable).color)

        sheet.dismiss()
        // With the token removed, the same button must open no sheet.
        activity.getSharedPreferences("MyPrefsFile", 0).edit().remove("token").commit()
        val noToken = NewTagsFrament()
        // commitNow makes the fragment's view exist at once, so its button can be clicked right
        // away.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, noToken).commitNow()
        noToken.view!!.findViewById<View>(R.id.test_button)!!.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("dialog"))
    }
}
