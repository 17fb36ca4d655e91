/*
 * Parses a system tag JSON object with Gson, which matches keys to property names; absent keys
 * keep these defaults.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class SystemTagData(
  var id: Int = 0,
  var text: String = "",
  var newvalue: Int = 0,
  var parentid: Int = 0
) {
  class Deserializer: ResponseDeserializable<SystemTagData> {
    override fun deserialize(content: String) = Gson().fromJson(content, SystemTagData::class.java)
  }
}
