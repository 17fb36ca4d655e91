/*
 * Parses an upload response with an integer code, a message and a list of uploadData, creating a
 * new Gson on each call.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Upload(
    val code: Int,
    val msg: String,
    val data: List<uploadData>
) {
  class Deserializer: ResponseDeserializable<Upload>{
    override fun deserialize(content: String) = Gson().fromJson(content, Upload::class.java)
  }
}
