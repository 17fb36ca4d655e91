/*
 * Posts a batch of scenes to the existing project named by fkpanID. It then reports the outcome
 * twice: with a toast on the UI thread and with showDialog. The request runs on the IO dispatcher,
 * and the rest follows in the caller's coroutine context. Dialog 2 marks failure and dialog 1
 * marks success, and only one of them is shown per call.
 */
package com.cylavia.KuaiPai

import android.widget.Toast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.awaitResponse
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UploadFragment.bathAddPhotoToProjectExisted(
    token: String, body: String,
    activity: MainActivity,
) {
    // fkpanID is read from the fragment and placed in the URL path, so it must be set before this
    // is called.
    val request = Fuel.post("${Constraint.serverUrl}api/editor/batchuploadscenes/$fkpanID?token=${token}")
        .header("Content-Type", "application/json")
        .header("Accept", "application/json")
        .body(body)
    withContext(Dispatchers.IO) {
        request.awaitResponse(StringDeserializer(Charsets.UTF_8))
    }.apply {
            println(third)
            // third is the response body decoded as UTF-8; Gson parses it into the code and msg
            // checked below.
            // An empty or unreadable body gives null, and counts as a failure.
            val uploaded = runCatching { Gson().fromJson(third, uploaded::class.java) }.getOrNull()
            println("batch ipload image get code:${uploaded?.code}")
            println("batch ipload image get msg:${uploaded?.msg}")

            // Only code 100 counts as success. A null parse result also lands here.
            if (uploaded?.code != 100) {

                // show Dialog;
                println("batch upload erro maybe net erro")
                activity.runOnUiThread {
                    Toast.makeText(this@bathAddPhotoToProjectExisted.activity, "图片上传发生错误", Toast.LENGTH_LONG).show()
                }
                // showDialog runs straight away on this coroutine's thread, not inside
                // runOnUiThread, so it may run before the toast appears.
                showDialog(2)
                return
            }
            //展示提示
            activity.runOnUiThread {
                println("")
                Toast.makeText(this@bathAddPhotoToProjectExisted.activity, "图片上传完成！ ", Toast.LENGTH_LONG).show()
            }
            showDialog(1)
        }
}
