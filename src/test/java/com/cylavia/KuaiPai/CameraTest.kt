package com.cylavia.KuaiPai

import android.app.Dialog
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Finding the camera, shooting with it and the shooting screen's list, against the camera stand-in. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    /**
     * Read when the test instance is made, before the test changes the property.
     */
    private val camera = Constraint.cameraHost

    @After
    fun pointBackAtTheStandIn() {
        // Runs after every test, a failing one included, so a test that left the host pointing at
        // nothing does not leak that setting into the next.
        System.setProperty("kuaipai.cameraHost", camera)
    }

    /**
     * Shots land in the public pictures directory, where the tests look up files by the names the
     * activity holds.
     */
    private fun pictures() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)

    /** Signs in, continues a saved new project and waits for the camera screen to find the camera. */
    private fun shootScreen(activity: MainActivity): ShootFragment {
        App.continueSavedProject(activity, "样板间")
        App.waitUntil("the shooting screen") { App.screen(activity) is ShootFragment }
        return App.screen(activity) as ShootFragment
    }

    /**
     * The titles listed on the shooting screen, one per shot.
     */
    private fun rows(shoot: ShootFragment) = (shoot.getAdapter() as MyAdapter).datas

    private fun shoot(shoot: ShootFragment, title: String) {
        // Counting before the click lets the wait demand exactly one new row.
        val count = rows(shoot).size
        shoot.photoTitle!!.setText(title)
        shoot.shootbtn!!.performClick()
        App.waitUntil("the shot $title") { rows(shoot).size == count + 1 }
    }

    @Test
    fun theCameraScreenFindsTheCameraAndOpensShooting() {
        val activity = App.launch()
        val shoot = shootScreen(activity)
        assertEquals("项目:样板间", shoot.title!!.text.toString())
    }

    @Test
    fun theDetailScreenFindsTheCameraAndAddsPhotos() {
        val activity = App.launch()
        val detail = App.openProject(activity, App.signIn(activity))
        val add = detail.findViewById<Button>(R.id.add_photo_btn)
        // Add stays disabled until the screen finds the camera, and once the camera is connected,
        // delete is disabled.
        assertFalse(add.isEnabled)
        App.waitUntil("the camera") { add.isEnabled }
        assertEquals("您已经连接到相机wifi", detail.findViewById<TextView>(R.id.camera_contect_state_text).text.toString())
        assertFalse(detail.findViewById<Button>(R.id.delect_project_btn).isEnabled)
        add.performClick()
        App.waitUntil("the shooting screen") { App.screen(activity) is ShootFragment }
    }

    @Test
    fun withNoCameraAnsweringTheDetailAndCameraScreensWaitAndDeletingWorks() {
        System.setProperty("kuaipai.cameraHost", "127.0.0.1:1")
        val activity = App.launch()
        val list = App.signIn(activity)
        var detail = App.openProject(activity, list)
        // Gives the screen about 2.5 s of real time and about 5 s of looper clock to try the
        // camera and fail.
        App.idle(2500)
        assertEquals("未连接相机wifi", detail.findViewById<TextView>(R.id.camera_contect_state_text).text.toString())
        assertFalse(detail.findViewById<Button>(R.id.add_photo_btn).isEnabled)
        // Pointing the host back lets the same screen find the camera without being reopened.
        System.setProperty("kuaipai.cameraHost", camera)
        App.waitUntil("the camera") { detail.findViewById<Button>(R.id.add_photo_btn).isEnabled }

        System.setProperty("kuaipai.cameraHost", "127.0.0.1:1")
        // Back on the list, a new project is added and opened while no camera answers.
        activity.supportFragmentManager.popBackStack()
        App.addProject(activity, list, "无相机")
        detail = App.openProject(activity, list, "无相机")
        App.idle(2500)
        // A saved unfinished project is stored before the delete, so the list offers to continue
        // it after deleting.
        activity.save("OfflineNewProjectionInfos", "||无相机||演示用户||阳光||客厅||家装||浙江省||杭州市||上城区")
        detail.findViewById<View>(R.id.delect_project_btn).performClick()
        (App.dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.waitUntil("the offer on the list") { App.screen(activity) is SelectFragment && App.dialog() is AlertDialog }
        assertEquals("删除项目成功。", ShadowToast.getTextOfLatestToast())
        (App.dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        // Accepting the offer leads to the camera screen, which must stay put while no camera
        // answers.
        App.waitUntil("the camera screen") { App.screen(activity) is ReadyFragment }
        App.idle(2500)
        assertTrue(App.screen(activity) is ReadyFragment)
        // Once the host answers again, the camera screen moves on to shooting by itself.
        System.setProperty("kuaipai.cameraHost", camera)
        App.waitUntil("the shooting screen") { App.screen(activity) is ShootFragment }
    }

    @Test
    fun shootingNeedsATitleThenListsDownloadsAndRestoresShots() {
        val activity = App.launch()
        val shoot = shootScreen(activity)
        // The preview has shown a frame once the image view holds a drawable.
        App.waitUntil("the live preview") { shoot.liveView!!.drawable != null }
        assertTrue(App.texts(shoot.view).contains("已开始预览"))

        // Posting with no shots and shooting with no title each only show a toast.
        shoot.postbtn!!.performClick()
        assertEquals(" 您还没有拍摄任何全景照片", ShadowToast.getTextOfLatestToast())
        shoot.shootbtn!!.performClick()
        assertEquals("必须输入图片标题后才能开始拍照", ShadowToast.getTextOfLatestToast())

        shoot(shoot, "客厅")
        shoot(shoot, "卧室")
        assertEquals(listOf("客厅", "卧室"), rows(shoot))
        assertEquals(listOf("客厅", "卧室"), activity.photosTitle)
        assertEquals(2, activity.photos.size)
        // Each shot's file in pictures() must hold more than 1000 bytes.
        activity.photos.forEach { assertTrue(File(pictures(), it).length() > 1000) }
        App.idle()
        val recycler = shoot.view!!.findViewById<View>(R.id.recyclerView) as android.view.ViewGroup
        // The first row shows a thumbnail of its shot.
        assertTrue(recycler.getChildAt(0).findViewById<android.widget.ImageView>(R.id.imageview).drawable != null)
        val shots = ArrayList(activity.photos)

        // the app in the background and back offers the shots it holds: either answer keeps them once
        for (answer in listOf(Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE)) {
            // pause followed by resume sends the app to the background and brings it back.
            App.launched.pause().resume()
            App.waitUntil("the offer to restore") { App.dialog() is AlertDialog }
            (App.dialog() as AlertDialog).getButton(answer).performClick()
            App.idle()
            // Rows, titles and files match the shots from before after either answer, so nothing
            // is added twice or lost.
            assertEquals(listOf(listOf("客厅", "卧室"), listOf("客厅", "卧室"), shots), listOf(rows(shoot), activity.photosTitle, activity.photos))
        }

        // back to the camera screen, which finds the camera again and offers the saved shots
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // The back key returns to the camera screen, which finds the camera, opens shooting again
        // and offers to restore the saved shots.
        App.waitUntil("the camera screen") { App.screen(activity) is ReadyFragment }
        App.waitUntil("the offer to restore") { App.screen(activity) is ShootFragment && App.dialog() is AlertDialog }
        (App.dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.idle()
        assertEquals(listOf("客厅", "卧室"), rows(shoot))
        // Accepting restores the same titles and the same file names.
        assertEquals(shots, activity.photos)

        // With shots held, posting opens the upload screen instead of the toast.
        shoot.postbtn!!.performClick()
        App.waitUntil("the upload screen") { App.screen(activity) is UploadFragment }
    }

    @Test
    fun aCameraErrorOffersARetryThatShoots() {
        System.setProperty("kuaipai.cameraHost", "127.0.0.1:1")
        val activity = App.launch() // its shooting screen's link to the camera, made now, gets no answer
        System.setProperty("kuaipai.cameraHost", camera)
        val shoot = shootScreen(activity)
        shoot.photoTitle!!.setText("客厅")
        shoot.shootbtn!!.performClick()
        // The first shot uses the link that got no answer and so shows the retry dialog. Accepting
        // retries with the camera reachable, and the shot succeeds.
        App.waitUntil("the error dialog") {
            App.dialog()?.let { App.texts(it.window!!.decorView).contains("相机不在工作状态，是否重试") } == true
        }
        (App.dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.waitUntil("the retried shot") { rows(shoot).size == 1 }
        assertTrue(File(pictures(), activity.photos.single()).length() > 1000)

        // With the host silent again, retrying gets no answer, and a different dialog text asks
        // again.
        System.setProperty("kuaipai.cameraHost", "127.0.0.1:1")
        shoot.showErrorDialog("相机不在工作状态，是否重试")
        (App.dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.waitUntil("the error dialog again") {
            App.dialog()?.let { App.texts(it.window!!.decorView).contains("拍摄没有得到相机的响应，是否重试？") } == true
        }
    }

    @Test
    fun mainActivityCapturePathReachesTheSameList() {
        val activity = App.launch()
        val shoot = shootScreen(activity)
        shoot.photoTitle!!.setText("厨房")
        // The activity's own capture path must add to the same list and titles as the shoot
        // button, and it is given a longer wait.
        activity.takePiture()
        App.waitUntil("the shot", 30000) { rows(shoot).size == 1 }
        assertEquals(listOf("厨房"), activity.photosTitle)
        assertTrue(File(pictures(), activity.photos.single()).length() > 1000)
    }
}
