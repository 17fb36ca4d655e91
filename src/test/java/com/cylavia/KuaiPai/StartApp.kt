/*
 * Launches MainActivity, lets App.idle(3000) run the start-up work, then prints to standard output
 * the screen's class, every text in its window, any open dialog's texts, the last permission asked
 * for and the latest toast. It asserts nothing, so it only shows the start state.
 */
package com.cylavia.KuaiPai

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README): launches MainActivity from the manifest's launcher entry and prints
 * the screen it reached. Not one of the tests: surefire runs it only when it is named.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = App.launch()
        App.idle(3000)
        println("==== screen: ${App.screen(activity)?.javaClass?.simpleName}")
        App.texts(activity.window.decorView).forEach { println("  $it") }
        App.dialog()?.let { dialog ->
            println("==== dialog:")
            App.texts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        shadowOf(activity).lastRequestedPermission?.let { println("==== permission asked: ${it.requestedPermissions.joinToString()}") }
        ShadowToast.getTextOfLatestToast()?.let { println("==== toast: $it") }
    }
}
