/*
 * Sends a prepared JSON body to the batch upload endpoint with the user's token and checks the
 * reply code. The network call runs on the IO dispatcher. Parsing, the success check and the call
 * to release then run back in the caller's coroutine context. Toasts are posted to the UI thread
 * through the activity. Any reply other than code 100 shows an error and stops before release.
 */
package com.cylavia.KuaiPai

import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.awaitResponse
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UploadFragment.batchUploadAll(
    token: String, body: String,
    activity: MainActivity,
) {
    val request = Fuel.post("${Constraint.serverUrl}api/user/batchuploadpanotemps?token=${token}")
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .body(body)
    // awaitResponse returns a Triple whose third element is the body as a UTF-8 string, and apply
    // reads it from there.
    withContext(Dispatchers.IO) {
        request.awaitResponse(StringDeserializer(Charsets.UTF_8))
    }.apply {
            println(third)
            // An empty or unreadable body gives null, and counts as a failure.
            val uploaded = runCatching { Gson().fromJson(third, uploaded::class.java) }.getOrNull()
            println("->batch upload image get code ${uploaded?.code} msg ${uploaded?.msg}")

            // A failed parse leaves uploaded null, and null is not 100, so network and parse
            // failures both take this branch.
            if (uploaded?.code != 100) {
                println("batch upload erro maybe net erro")
                activity.runOnUiThread {
                    Toast.makeText(this@batchUploadAll.activity, "照片添加发生错误!", Toast.LENGTH_LONG).show()
                }
                return
            }
            activity.runOnUiThread {
                println("照片添加完成!")
                Toast.makeText(this@batchUploadAll.activity, "照片添加完成!", Toast.LENGTH_LONG).show()
            }
            // This is reached only on code 100. The toast above is just queued, so release may
            // start before it shows. All six activity fields must be non-null here, or !! throws.
            release(
                activity.projectionTitle!!, activity.tags!!, activity.trade!!,
                activity._province!!, activity._city!!, activity._district!!
            )
        }
}
