/*
 * Drives the app in Robolectric tests the way a user would. launch starts the activity that the
 * manifest names as launcher and keeps its controller. idle and waitUntil advance the main looper
 * while background threads get real time to run. The other helpers read the current screen, dialog
 * and texts and fill in forms, and they chain the sign-in, project and camera steps on one
 * another. server and Page let a test set up data over HTTP without going through the UI.
 */
package com.cylavia.KuaiPai

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.Executors

/**
 * Test helper: runs the app as Android does, from the manifest's launcher entry, with the
 * stand-ins of stubs/ that the surefire settings point it at.
 */
object App {
    /**
     * Credentials that signIn uses when a test gives none.
     */
    const val USER = "demo"
    const val PASSWORD = "demo123"

    /** The last launched activity's lifecycle, for a test that sends the app to the background and back. */
    lateinit var launched: ActivityController<out MainActivity>

    fun launch(): MainActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails the test if the manifest has no launcher activity or more than one.
        val launcher = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(launcher.packageName, launcher.name)
        // asSubclass requires the launcher class to extend MainActivity, and setup runs create,
        // start and resume before the activity is returned.
        launched = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(MainActivity::class.java), intent).setup()
        return launched.get()
    }

    /** Lets the main looper run, its clock going on by twice the time waited. */
    fun idle(ms: Long = 200) {
        val end = System.currentTimeMillis() + ms
        do {
            // Each turn moves the looper clock by 100 ms but sleeps 50 ms of real time, giving
            // background threads time to post work that the looper then runs. idle(200) takes
            // about four turns and moves the clock about 400 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    fun waitUntil(what: String, timeoutMs: Long = 20000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // The condition is checked before the deadline, so one that is already true never fails,
        // and it is polled with idle(50) between checks.
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idle(50)
        }
    }

    fun screen(activity: MainActivity): Fragment? =
            activity.supportFragmentManager.findFragmentById(android.R.id.content)

    /**
     * Only a dialog still showing counts, so a dismissed latest dialog reads as none.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Every shown text of the view and its children: the screen as a user reads it. */
    fun texts(view: View?): List<String> = when {
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // An empty text falls back to the hint, and an empty hint yields nothing, so an empty
        // field counts as its hint, the way a user sees it.
        view is TextView -> listOfNotNull(view.text.ifEmpty { view.hint }?.toString()?.ifEmpty { null })
        else -> emptyList()
    }

    fun dismissAgreement() {
        // The agreement must be showing as a framework AlertDialog, or the cast fails the test.
        val agreement = dialog() as android.app.AlertDialog
        agreement.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun type(view: View, id: Int, text: String) {
        view.findViewById<EditText>(id).setText(text)
    }

    /** Signs in through the sign-in screen and waits for the project list. */
    fun signIn(activity: MainActivity, user: String = USER, password: String = PASSWORD): SelectFragment {
        dismissAgreement()
        val login = screen(activity)!!.view!!
        type(login, R.id.username, user)
        type(login, R.id.password, password)
        login.findViewById<View>(R.id.button2).performClick()
        // Both checks are needed, because the fragment becomes current before its view exists.
        waitUntil("the project list") { screen(activity) is SelectFragment && screen(activity)!!.view != null }
        return screen(activity) as SelectFragment
    }

    fun projects(list: SelectFragment): List<ProjectItem> =
            (list.projectsRecycleView?.adapter as SelectFragment.ProjectAdapter?)?.mDatas ?: emptyList()

    /** Adds a project of the signed-in user's on the server stand-in (null tags: none sent), then waits for the list to show it. */
    fun addProject(activity: MainActivity, list: SelectFragment, name: String, tags: String? = "a,b") {
        server("POST", "api/user/panos?token=${activity.readStr("token")}",
                "pano_name=$name${tags?.let { "&tag_id=$it" } ?: ""}&trade=家装&pro=浙江省&city=杭州市&area=上城区")
        // Detaching and attaching the list fragment rebuilds its view, so the list is read again
        // and can pick up the new project.
        activity.supportFragmentManager.beginTransaction().detach(list).attach(list).commit()
        activity.supportFragmentManager.executePendingTransactions()
        waitUntil("the project $name") { projects(list).any { it.pano_name == name } }
    }

    /** Taps the project's row (the first one without a name) and waits for its detail screen. */
    fun openProject(activity: MainActivity, list: SelectFragment, name: String? = null): View {
        waitUntil("the projects") { projects(list).isNotEmpty() }
        // A name missing from the list gives -1, and the view holder lookup then fails the test.
        val position = if (name == null) 0 else projects(list).indexOfFirst { it.pano_name == name }
        // Scrolling first makes sure the row has a bound view holder to click.
        list.projectsRecycleView!!.scrollToPosition(position)
        idle()
        list.projectsRecycleView!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        waitUntil("the detail") { screen(activity) is ProjectDetailFragment && screen(activity)!!.view != null }
        return screen(activity)!!.view!!
    }

    /** Signs in and opens the new-project form from the list screen. */
    fun newProjectForm(activity: MainActivity): ProjectFragment {
        signIn(activity).newProjectBtn!!.performClick()
        waitUntil("the form") { screen(activity) is ProjectFragment }
        return screen(activity) as ProjectFragment
    }

    /** Signs in to the offer of a saved, unfinished new project and continues it to the camera screen. */
    fun continueSavedProject(activity: MainActivity, title: String) {
        // The saved record's fields are separated by two bars, with the first field empty and the
        // project title second.
        activity.save("OfflineNewProjectionInfos", "||$title||演示用户||阳光||客厅||家装||浙江省||杭州市||上城区")
        signIn(activity)
        // Signing in with a saved record shows an offer dialog, and its positive button continues
        // that project.
        waitUntil("the offer") { dialog() is AlertDialog }
        (dialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        waitUntil("the camera screen") { screen(activity) is ReadyFragment }
    }

    /** A server of the test's own, answering every call with [body] after [delayMs]; the app's settings can point at [address]. */
    class Page(body: String, delayMs: Long = 0) {
        /**
         * Port 0 lets the system pick a free port, which address reads back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            // Every path gets status 200. A length of 0 in sendResponseHeaders makes the JDK
            // server send the body chunked, so any body size works.
            createContext("/") { Thread.sleep(delayMs); it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
            start()
        }
        val address = "http://127.0.0.1:${server.address.port}/"
        fun stop() = server.stop(0)
    }

    /** A call to the server stand-in, as a test's own set-up; gives the body. */
    fun server(method: String, path: String, form: String? = null): String {
        // Paths are relative to Constraint.serverUrl.
        val connection = URL(Constraint.serverUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (form != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        // An error status still yields the body, read from the error stream, so a test can check
        // the server's answer.
        return (if (connection.responseCode < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
    }
}
