/*
 * Robolectric tests that take shots and upload them, either for a new project from the form or
 * added to an existing project. They then read the server's own project list to check what
 * arrived. shootAndFinish leads from the shooting screen to the upload screen, waiting for each
 * shot and for the upload button, which is enabled only after the internet check. finishDialog and
 * the failure-dialog waits recognise the outcome by the dialog's texts. Uploads run in the
 * background, so those waits allow up to 30 s.
 */
package com.cylavia.KuaiPai

import android.app.Dialog
import android.os.Environment
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Button
import android.widget.TextView
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The upload screen carrying shots to the server stand-in, for a new project and an existing one. */
@RunWith(RobolectricTestRunner::class)
class UploadTest {

    private fun shootAndFinish(activity: MainActivity, vararg titles: String): UploadFragment {
        App.waitUntil("the shooting screen") { App.screen(activity) is ShootFragment }
        val shoot = App.screen(activity) as ShootFragment
        for (title in titles) {
            // Each shot must add exactly one entry to activity.photos before the next title is
            // typed, so every shot gets its own title.
            val count = activity.photos.size
            shoot.photoTitle!!.setText(title)
            shoot.shootbtn!!.performClick()
            App.waitUntil("the shot $title") { activity.photos.size == count + 1 }
        }
        shoot.postbtn!!.performClick()
        App.waitUntil("the upload screen") { App.screen(activity) is UploadFragment }
        val upload = App.screen(activity) as UploadFragment
        App.waitUntil("the internet check") { upload.uploadnow!!.isEnabled }
        assertEquals("您已连接互联网", upload.netState!!.text.toString())
        return upload
    }

    /**
     * The support AlertDialog that shows the finish text, or null while some other dialog or none
     * is open.
     */
    private fun finishDialog(): AlertDialog? = (App.dialog() as? AlertDialog)
            ?.takeIf { App.texts(it.window!!.decorView).contains("上传完成！") }

    /**
     * Reads the signed-in user's projects straight from the server with the stored token, so the
     * assertions check what the server stored rather than what the list shows.
     */
    private fun serverProjects(activity: MainActivity) = JsonParser.parseString(
            App.server("GET", "api/user/panos/1/20?cateid=0&token=${activity.readStr("token")}"))
            .asJsonObject["data"].asJsonObject["list"].asJsonArray.map { it.asJsonObject }

    @Test
    fun aNewProjectsShotsUploadAndThePublishedProjectShowsInTheList() {
        // The time makes the name unique, so single() below finds exactly one project even when
        // the server keeps projects from earlier runs.
        val name = "新项目${System.currentTimeMillis()}"
        val activity = App.launch()
        val form = App.newProjectForm(activity)
        App.waitUntil("the lists") { listOf(form.styleSpinner, form.typeSpinner, form.tagsSpinner).all { it!!.adapter != null } }
        form.title!!.setText(name)
        form.tags!!.setText("阳光")
        form.location!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        (App.dialog() as android.app.AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.idle()
        form.confirm!!.performClick()
        val upload = shootAndFinish(activity, "客厅", "卧室")

        upload.uploadnow!!.performClick()
        App.waitUntil("the finish dialog", 30000) { finishDialog() != null }
        // When the finish dialog shows, the progress text has reached its publishing stage.
        assertEquals("正在发布项目...", upload.view!!.findViewById<TextView>(R.id.upload_file_text).text.toString())
        finishDialog()!!.getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.waitUntil("the list") { App.screen(activity) is SelectFragment }
        val list = App.screen(activity) as SelectFragment
        App.waitUntil("the new project in the list") { App.projects(list).any { it.pano_name == name } }
        val project = App.projects(list).single { it.pano_name == name }
        // tag_id joins the typed tag and the tags spinner's first item, in that order.
        assertEquals(listOf("阳光,客厅", "家装", "北京市", "北京市", "东城区"), listOf(project.tag_id, project.trade, project.pro, project.city, project.area))
        assertTrue(project.full_icon_src.endsWith(".jpg"))
        val scenes = serverProjects(activity).single { it["pano_name"].asString == name }["scenes"].asJsonArray
        assertEquals(listOf("客厅", "卧室"), scenes.map { it.asJsonObject["scene_name"].asString })
        // A published project clears the unfinished-project string to empty.
        assertEquals("", activity.readStr("OfflineNewProjectionInfos"))
    }

    @Test
    fun shotsAddedToAnExistingProjectAreAppendedAsScenes() {
        val activity = App.launch()
        val list = App.signIn(activity)
        val name = "追加${System.currentTimeMillis()}"
        App.addProject(activity, list, name)
        val add = App.openProject(activity, list, name).findViewById<Button>(R.id.add_photo_btn)
        App.waitUntil("the camera") { add.isEnabled }
        add.performClick()
        val upload = shootAndFinish(activity, "书房", "阳台")

        // the second shot's file is away: the round ends with the failure dialog, which only its button closes
        val second = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.photos[1])
        // The file is moved, not deleted, so it can be put back for the second round.
        val away = File(second.path + ".away")
        second.renameTo(away)
        upload.uploadnow!!.performClick()
        App.waitUntil("the failure dialog", 30000) { App.dialog()?.let { App.texts(it.window!!.decorView).contains("很遗憾，上传失败！") } == true }
        // Back must not close the failure dialog; only its negative button does.
        App.dialog()!!.onBackPressed()
        assertTrue(App.dialog()!!.isShowing)
        (App.dialog() as AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
        App.idle()
        away.renameTo(second)

        upload.uploadnow!!.performClick()
        App.waitUntil("the finish dialog", 30000) { finishDialog() != null }
        val scenes = serverProjects(activity).single { it["pano_name"].asString == name }["scenes"].asJsonArray
        // Exactly these two scenes in shot order, so the failed round left no extra scene behind.
        assertEquals(listOf("书房", "阳台"), scenes.map { it.asJsonObject["scene_name"].asString })
    }

    @Test
    fun noPhotosAndAnUnreadableReplyGiveTheirMessages() {
        val activity = App.launch()
        App.signIn(activity)
        // The upload screen is shown straight after sign-in with no shots taken.
        activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, activity.uploadFragment!!).commit()
        val empty = activity.uploadFragment!!
        App.waitUntil("the internet check") { empty.uploadnow?.isEnabled == true }
        empty.uploadnow!!.performClick()
        assertEquals("没有照片或者照片没有标题", ShadowToast.getTextOfLatestToast())

        val page = App.Page("<html>维护中</html>") // a server answering an error page
        val server = Constraint.serverUrl
        System.setProperty("kuaipai.serverUrl", page.address)
        try {
            // release is called directly, with the page's HTML as the reply; a reply that cannot
            // be read must end in the failure dialog.
            empty.release("新项目", "客厅", "家装", "浙江省", "杭州市", "上城区")
            App.waitUntil("the failure dialog") { App.dialog()?.let { App.texts(it.window!!.decorView).contains("很遗憾，上传失败！") } == true }
        } finally {
            // Restored in finally because this class has no @After to do it, and the page server
            // is stopped even when the wait fails.
            System.setProperty("kuaipai.serverUrl", server)
            page.stop()
        }
    }

    @Test
    fun backDuringAnUploadShowsTheFailureDialog() {
        val activity = App.launch()
        App.continueSavedProject(activity, "返回")
        val upload = shootAndFinish(activity, "阳台")
        upload.uploadnow!!.performClick()
        // Back while the upload runs must show the failure dialog and leave the upload screen in
        // place.
        upload.view!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertTrue(App.texts(App.dialog()!!.window!!.decorView).contains("很遗憾，上传失败！"))
        assertTrue(App.screen(activity) is UploadFragment)
    }
}
