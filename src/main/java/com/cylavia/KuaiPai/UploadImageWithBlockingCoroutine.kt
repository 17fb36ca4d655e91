/*
 * Uploads a picture from the public Pictures folder and records the server's reply on the
 * fragment. The launched job sends the token and the file, parses the JSON reply, then appends the
 * result and its title to two fragment lists. An empty reply adds nothing.
 */
package com.cylavia.KuaiPai

import android.os.Environment
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.InlineDataPart
import com.github.kittinunf.fuel.coroutines.awaitStringResponse
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.uploadImageWithBlockingCoroutine(
    fragment: UploadFragment, filename: String, title: String
): Job {
    val activity = fragment.activity as MainActivity
    return launch {
        val token = activity.readStr("token")
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), filename)
        // The request runs on Dispatchers.IO; this coroutine suspends until the response arrives
        val data = Fuel.upload("${Constraint.serverUrl}api/common/file/user/image/upload?token=$token")
            .add(InlineDataPart("image.user.pano", "action"))
            .add(UploadImageFilePart(file)).awaitStringResponse().third
        if (data.isEmpty()) return@launch
        println(data)
        val uploaded = Gson().fromJson(data, Upload::class.java)
        // Each upload adds one item here and one title below, so the two lists stay index-aligned.
        fragment.uploadeds.add(uploaded.data.first())
        fragment.needUploadPhotoTitle.add(title)
    }
}
