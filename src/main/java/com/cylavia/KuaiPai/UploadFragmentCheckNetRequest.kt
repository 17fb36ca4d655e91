/*
 * Acts as a Fuel result handler that treats any non-empty reply as proof of a connection. In that
 * case it runs the callback and then enables the upload button on the UI thread.
 */
package com.cylavia.KuaiPai

import android.graphics.Color
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result

internal class UploadFragmentCheckNetRequest(
    private val fragment: UploadFragment,
    private val callback: () -> Unit
) : (Result<String, FuelError>) -> Unit {
    override fun invoke(result: Result<String, FuelError>) {
        // Destructuring a Result gives the value and the error. The value is null when the request
        // failed.
        val (string, _) = result
        if (string == "" || string == null) {
            return
        }
        // The callback runs on the calling thread, before the UI update is queued.
        callback.invoke()
        println("您已经连接到互联网")

        val activity = fragment.activity
        // If the fragment has no activity, the UI update is skipped, but the callback has already
        // run.
        activity?.runOnUiThread{
            fragment.netState?.text = "您已连接互联网"
            fragment.netState?.setTextColor(Color.BLUE)
            fragment.uploadnow?.isEnabled = true
        }
    }
}
