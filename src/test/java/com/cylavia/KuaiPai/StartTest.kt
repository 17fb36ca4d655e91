/*
 * Robolectric tests of what a fresh launch shows: the sign-in screen with its agreement dialog and
 * storage permission request, agreeing or disagreeing, leaving with two back presses, and hiding
 * the soft keyboard when a touch lands outside the focused field. The agreement answer is kept in
 * the preferences file "is" under isfer, which reads true until the user agrees. That is why a
 * second launch in the same test shows no dialog.
 */
package com.cylavia.KuaiPai

import android.Manifest
import android.app.Dialog
import android.os.Environment
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.content.Context
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsSignInAgreementAndAsksForStorage() {
        // External storage must read as mounted for the THETA1 folder under Pictures to be
        // created, which is checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val activity = App.launch()
        App.idle()
        assertTrue(App.screen(activity) is LoginFragment)
        // single() also requires that exactly one permission was asked for.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "THETA1").isDirectory)
        val agreement = App.dialog() as android.app.AlertDialog
        // Exactly one of the dialog's texts starts like the agreement, and it must be the whole
        // user_agreement string.
        assertEquals(listOf(activity.getString(R.string.user_agreement)), App.texts(agreement.window!!.decorView).filter { it.startsWith("使用") })
        agreement.getButton(Dialog.BUTTON_POSITIVE).performClick()
        App.idle()
        assertFalse(activity.getSharedPreferences("is", 0).getBoolean("isfer", true))
        // agreed once: the next start shows no agreement
        App.launch()
        App.idle()
        assertEquals(null, App.dialog())
    }

    @Test
    fun disagreeingClosesTheApp() {
        val activity = App.launch()
        App.idle()
        (App.dialog() as android.app.AlertDialog).getButton(Dialog.BUTTON_NEUTRAL).performClick()
        App.idle()
        assertTrue(activity.isFinishing)
        assertTrue(activity.getSharedPreferences("is", 0).getBoolean("isfer", true))
    }

    @Test
    fun backTwiceLeavesTheSignInScreen() {
        val activity = App.launch()
        App.dismissAgreement()
        App.idle()
        val view = App.screen(activity)!!.view!!
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        view.dispatchKeyEvent(back)
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A second press with no time in between finishes the activity; here that needs no exit
        // guard, unlike on the list screen in ProjectsTest.
        view.dispatchKeyEvent(back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun tapOutsideTheFocusedFieldHidesTheKeyboard() {
        val activity = App.launch()
        App.dismissAgreement()
        val name = App.screen(activity)!!.view!!.findViewById<EditText>(R.id.username)
        name.requestFocus()
        shadowOf(activity).setCurrentFocus(name) // Robolectric's Activity reports only a focus it is told of
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.showSoftInput(name, 0)
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        val location = IntArray(2).also { name.getLocationInWindow(it) }
        // The vertical middle of the field in window coordinates, for a touch inside it.
        val inside = location[1] + name.height / 2f
        val now = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, location[0] + 5f, inside, 0))
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
        // A touch 300 px below the field lies outside it and must hide the keyboard, while the
        // touch inside left it showing.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, location[1] + name.height + 300f, 0))
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
    }
}
