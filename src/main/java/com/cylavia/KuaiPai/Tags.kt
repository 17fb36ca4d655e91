/*
 * Parses the tags response envelope (a code, a message and a nested data object) from the body
 * text Fuel passes in, using Gson.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Tags(
    var code: String,
    var msg: String,
    var data: TagData
) {
  class Deserializer: ResponseDeserializable<Tags> {
    override fun deserialize(content: String) = Gson().fromJson(content, Tags::class.java)
  }
}
