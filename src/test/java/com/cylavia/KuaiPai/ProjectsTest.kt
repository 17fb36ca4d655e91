/*
 * Robolectric tests that drive MainActivity through the App helpers against the server at
 * Constraint.serverUrl. They cover signing in, the project list, opening and deleting a project,
 * signing out, leaving with back, and filling the new-project form up to the camera screen.
 * Several tests send the app elsewhere by setting the kuaipai.serverUrl system property, either to
 * an unreachable address or to a delayed App.Page. pointBackAtTheStandIn restores the saved
 * address after every test, so the next test starts against the usual server. Most steps finish
 * asynchronously, so tests wait on a condition with App.waitUntil or run pending work with
 * App.idle before asserting.
 */
package com.cylavia.KuaiPai

import android.app.Dialog
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** Sign-in, the project list, a project's detail and the new-project form, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    /**
     * Read when the test instance is built, before the test changes the property; JUnit 4 builds a
     * new instance for each test, so this is the address in force when the test began.
     */
    private val server = Constraint.serverUrl

    @After
    fun pointBackAtTheStandIn() {
        System.setProperty("kuaipai.serverUrl", server)
    }

    private fun projects(list: SelectFragment): List<ProjectItem> {
        // The list arrives from the server after the fragment shows, so this waits for a non-empty
        // list first; otherwise the containsAll and index checks would see an empty list.
        App.waitUntil("the projects") { App.projects(list).isNotEmpty() }
        return App.projects(list)
    }

    private fun clickDialog(which: Int) {
        (App.dialog() as AlertDialog).getButton(which).performClick()
        App.idle()
    }

    @Test
    fun signInStoresTheUserAndListsTheirProjects() {
        val activity = App.launch()
        val list = App.signIn(activity)
        // Signing in caches the credentials on the activity and stores the profile name and avatar
        // address taken from the server.
        assertEquals(App.USER, activity.CACHE_USER)
        assertEquals(App.PASSWORD, activity.CACHE_PW)
        assertEquals("演示用户", activity.readStr("name"))
        assertTrue(activity.readStr("avatar")!!.endsWith("avatar.png"))
        App.waitUntil("the nickname") { list.userNikeName!!.text.toString() == "演示用户" }
        assertTrue(projects(list).map { it.pano_name }.containsAll(listOf("西湖边的茶室", "海曙样板间")))
        assertFalse(projects(list).any { it.pano_name == "朝阳办公室" })
        App.idle()
        // App.idle above lets the RecyclerView lay out its rows before row 0 is read.
        val row = App.texts(list.projectsRecycleView!!.getChildAt(0))
        val first = projects(list)[0]
        // Row 0 must show the first item's name, then its addtime with the T between date and time
        // replaced by two spaces, then its trade and its tag_id, in that order.
        assertEquals(listOf(first.pano_name, first.addtime.replace("T", "  "), first.trade, first.tag_id), row)

        // From here requests fail to connect. Detaching and reattaching the list rebuilds its
        // view, which makes it ask for the projects again and show the failure toast.
        System.setProperty("kuaipai.serverUrl", "http://127.0.0.1:1/")
        activity.supportFragmentManager.beginTransaction().detach(list).attach(list).commit()
        App.waitUntil("the list's failure message") { ShadowToast.getTextOfLatestToast() == "获取项目列表失败！请稍后再试。" }
        // After the failure the progress bar must be hidden again, not left spinning.
        assertEquals(View.GONE, list.progressBar!!.visibility)
    }

    @Test
    fun signInFailuresGiveTheirMessages() {
        val activity = App.launch()
        App.dismissAgreement()
        val login = App.screen(activity)!!.view!!
        // With both fields empty the click is turned down with a toast before any request.
        login.findViewById<View>(R.id.button2).performClick()
        assertEquals("请输入正确的用户名和密码", ShadowToast.getTextOfLatestToast())

        App.type(login, R.id.username, App.USER)
        App.type(login, R.id.password, "wrong")
        login.findViewById<View>(R.id.button2).performClick()
        App.waitUntil("the wrong-password message") { ShadowToast.getTextOfLatestToast() == "账号密码错误" }
        // A rejected password leaves no token stored.
        assertNull(activity.readStr("token"))

        System.setProperty("kuaipai.serverUrl", "http://127.0.0.1:1/")
        login.findViewById<View>(R.id.button2).performClick()
        App.waitUntil("the network-error message") { ShadowToast.getTextOfLatestToast() == "登陆错误，请检查账号密码和网络设置" }

        // ServerSocket(0) binds a free port but never accepts, so the app's request connects and
        // then hears nothing. The spinner shows at once and must hide, within 10 s here, once the
        // request gives up. use closes the socket when the block ends.
        ServerSocket(0).use { silent ->
            System.setProperty("kuaipai.serverUrl", "http://127.0.0.1:${silent.localPort}/")
            val spinner = login.findViewById<ProgressBar>(R.id.login_progressBar)
            login.findViewById<View>(R.id.button2).performClick()
            assertEquals(View.VISIBLE, spinner.visibility)
            App.waitUntil("the spinner to stop", 10000) { spinner.visibility == View.GONE }
        }
        App.idle(1000) // the cancelled request's error, once its socket closes, lands in this test
        // After every failure the sign-in screen stays.
        assertTrue(App.screen(activity) is LoginFragment)
    }

    @Test
    fun aTokenTheServerTakesSkipsSignIn() {
        App.signIn(App.launch())
        val late = App.Page("{}", 1000) // takes any token, late
        System.setProperty("kuaipai.serverUrl", late.address)
        // The new launch checks its stored token against the slow page, and the answer comes while
        // the activity is stopped; once restarted and resumed, it must still reach the list.
        val next = App.launch()
        App.launched.pause().stop() // the app goes to the background before the answer
        App.idle(2000)
        // The usual server is restored before resuming, so whatever the resumed screen asks next
        // goes there.
        System.setProperty("kuaipai.serverUrl", server)
        late.stop()
        App.launched.start().resume()
        App.waitUntil("the list without signing in") { App.screen(next) is SelectFragment }

        // A token the server does not take sends the next launch to sign-in instead of the list.
        next.save("token", "stale")
        val stale = App.launch()
        App.idle(1500)
        assertTrue(App.screen(stale) is LoginFragment)
    }

    @Test
    fun theListScreenRefreshesTheToken() {
        val activity = App.launch()
        App.signIn(activity)
        App.waitUntil("a fresh token") { activity.readStr("token") != null }
        val first = activity.readStr("token")
        // The first wait makes sure a token exists to compare with; calling freshLogin must then
        // replace it with a different one.
        activity.freshLogin()
        App.waitUntil("another fresh token") { activity.readStr("token") != first }
    }

    @Test
    fun detailShowsTheProjectAndDeletingRemovesIt() {
        val activity = App.launch()
        val list = App.signIn(activity)
        // A throwaway project, so the deletion leaves the projects other tests rely on.
        App.addProject(activity, list, "待删除", tags = null)
        val detail = App.openProject(activity, list, "待删除")
        // The detail's first three texts are the title, then province, city and district joined by
        // single spaces, then the trade.
        assertEquals(listOf("待删除", "浙江省 杭州市 上城区", "家装"), App.texts(detail).subList(0, 3))
        // Opening an existing project sets uploadType to 1, against 0 for a new project in the
        // form test below.
        assertEquals(listOf(1, "待删除"), listOf(activity.uploadType, activity.projectionTitle))

        detail.findViewById<View>(R.id.delect_project_btn).performClick()
        App.dialog()!!.cancel() // the back key, or a touch outside
        App.idle()
        // Cancelling must keep both the project and the detail screen, so the button can be
        // pressed again and confirmed.
        detail.findViewById<View>(R.id.delect_project_btn).performClick()
        clickDialog(Dialog.BUTTON_POSITIVE)
        App.waitUntil("the list again") { App.screen(activity) is SelectFragment }
        // The list reloads after the deletion, and the wait covers the reload coming after the
        // screen change.
        App.waitUntil("the list without it") { projects(list).none { it.pano_name == "待删除" } }
        assertEquals("删除项目成功。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingAProjectTheServerLacksGivesItsMessage() {
        val activity = App.launch()
        val list = App.signIn(activity)
        val detail = App.openProject(activity, list, "海曙样板间")
        (App.screen(activity) as ProjectDetailFragment).pannoID = 99999
        detail.findViewById<View>(R.id.delect_project_btn).performClick()
        clickDialog(Dialog.BUTTON_POSITIVE)
        App.waitUntil("the failure message") { ShadowToast.getTextOfLatestToast() == "删除项目失败！服务器错误。" }
        assertTrue(App.screen(activity) is ProjectDetailFragment)
    }

    @Test
    fun signOutReturnsToSignIn() {
        val activity = App.launch()
        val list = App.signIn(activity)
        // Tapping the avatar offers to sign out; confirming clears the token and shows sign-in
        // with no further wait.
        list.userHeadImage!!.performClick()
        clickDialog(Dialog.BUTTON_POSITIVE)
        assertNull(activity.readStr("token"))
        assertTrue(App.screen(activity) is LoginFragment)
    }

    @Test
    fun backTwiceLeavesTheListScreen() {
        val activity = App.launch()
        val view = App.signIn(activity).view!!
        App.idle()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back press only warns with a toast.
        view.dispatchKeyEvent(back)
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        App.idle(1500) // more than 2 s of the app's clock: the first press is forgotten
        // Pressed after the window has passed, this counts as a first press again, so the activity
        // does not finish.
        view.dispatchKeyEvent(back)
        assertFalse(activity.isFinishing)
        // the app ends its process after finish(): the test's JVM refuses that exit
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // This press comes within the window, so it finishes the activity.
            view.dispatchKeyEvent(back)
        } catch (exit: SecurityException) {
        } finally {
            System.setSecurityManager(null)
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newProjectFormFillsItsListsChecksAndOpensTheCameraScreen() {
        val activity = App.launch()
        val form = App.newProjectForm(activity)
        // The style, type and tags lists come from the server, so the test waits until all three
        // spinners have adapters before reading them.
        App.waitUntil("three lists") { listOf(form.styleSpinner, form.typeSpinner, form.tagsSpinner).all { it!!.adapter != null } }
        assertEquals(listOf("现代", "中式"), items(form.styleSpinner!!))
        assertEquals(listOf("家装", "餐饮", "办公"), items(form.typeSpinner!!))
        assertEquals(listOf("客厅", "卧室", "厨房"), items(form.tagsSpinner!!))

        form.title!!.setText("新的样板间")
        // A title alone is incomplete: the form stays open and shows a toast.
        form.confirm!!.performClick()
        assertEquals("项目信息不完整", ShadowToast.getTextOfLatestToast())
        assertTrue(App.screen(activity) is ProjectFragment)

        // A touch down on the location field opens the city picker, a framework AlertDialog rather
        // than the support one that clickDialog expects.
        form.location!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val picker = App.dialog() as android.app.AlertDialog
        // spinners finds the picker's spinners in layout order. Choosing entry 1 on the first
        // gives 浙江省/杭州市/上城区, while an untouched picker gives 北京市/北京市/东城区 (see UploadTest).
        spinners(picker.window!!.decorView)[0].setSelection(1)
        App.idle()
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.idle()
        assertEquals("浙江省/杭州市/上城区", form.location!!.text.toString())
        form.tags!!.setText("阳光")
        form.confirm!!.performClick()
        App.waitUntil("the camera screen") { App.screen(activity) is ReadyFragment }
        // The confirmed form fills the activity. tags joins the typed tag and the tags spinner's
        // first item with a comma, the location is split at its slashes, and uploadType 0 marks a
        // new project.
        assertEquals(listOf("新的样板间", "家装", "阳光,客厅", "浙江省", "杭州市", "上城区", 0),
                listOf(activity.projectionTitle, activity.trade, activity.tags, activity._province, activity._city, activity._district, activity.uploadType))
        // The unfinished project is also kept in preferences as one string, each field preceded by
        // ||: title, user name, typed tag, spinner tag, trade, province, city, district.
        assertEquals("||新的样板间||演示用户||阳光||客厅||家装||浙江省||杭州市||上城区", activity.getSharedPreferences("MyPrefsFile", 0).getString("OfflineNewProjectionInfos", null))
    }

    @Test
    fun theFormTakesListsThatComeLateOrNever() {
        val activity = App.launch()
        val list = App.signIn(activity)
        // This page answers with a one-item list after 1000 ms. The form is left before then, so
        // the late answer lands on a closed form, and the test passes if that causes no failure.
        val late = App.Page("""{"code":100,"msg":"ok","data":[{"id":1,"name":"现代","tagid":1,"tagname":"家装"}]}""", 1000)
        System.setProperty("kuaipai.serverUrl", late.address)
        list.newProjectBtn!!.performClick()
        activity.supportFragmentManager.executePendingTransactions()
        activity.supportFragmentManager.popBackStackImmediate() // back before the lists arrive
        App.idle(2000)
        late.stop()

        // Now the lists never arrive, yet the form must still open and treat a title alone as
        // incomplete.
        System.setProperty("kuaipai.serverUrl", "http://127.0.0.1:1/")
        list.newProjectBtn!!.performClick()
        App.waitUntil("the form") { App.screen(activity) is ProjectFragment }
        val form = App.screen(activity) as ProjectFragment
        App.idle(1000)
        form.title!!.setText("新的样板间")
        form.confirm!!.performClick()
        assertEquals("项目信息不完整", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cancellingTheCityPickerKeepsTheLocation() {
        val activity = App.launch()
        val form = App.newProjectForm(activity)
        // A location is set by hand and the picker is then cancelled, so the text must stay and
        // the field must accept another touch.
        form.location!!.setText("北京市/北京市/东城区")
        form.location!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        (App.dialog() as android.app.AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
        App.idle()
        assertEquals("北京市/北京市/东城区", form.location!!.text.toString())
        assertTrue(form.isLocationEnable)
    }

    @Test
    fun anUnfinishedNewProjectIsOfferedContinuedOrDiscarded() {
        val activity = App.launch()
        // Continuing the saved project must copy every field of the stored string into the
        // activity.
        App.continueSavedProject(activity, "旧项目")
        assertEquals(listOf("旧项目", "家装", "阳光,客厅", "浙江省", "杭州市", "上城区"),
                listOf(activity.projectionTitle, activity.trade, activity.tags, activity._province, activity._city, activity._district))

        val again = App.launch()
        App.waitUntil("the list") { App.screen(again) is SelectFragment }
        // On the next launch the offer shows over the list. Refusing it leaves an empty string
        // stored, not a missing key.
        App.waitUntil("the offer") { App.dialog() is AlertDialog }
        clickDialog(Dialog.BUTTON_NEGATIVE)
        assertEquals("", again.readStr("OfflineNewProjectionInfos"))
    }

    /**
     * Reads a spinner's entries in adapter order; a spinner without an adapter throws here, hence
     * the waits before it is called.
     */
    private fun items(spinner: Spinner) = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
}

/**
 * Collects view itself if it is a Spinner, otherwise every Spinner below it, depth first in child
 * order; a Spinner's own children are not searched.
 */
fun spinners(view: View): List<Spinner> = when (view) {
    is Spinner -> listOf(view)
    is android.view.ViewGroup -> (0 until view.childCount).flatMap { spinners(view.getChildAt(it)) }
    else -> emptyList()
}
