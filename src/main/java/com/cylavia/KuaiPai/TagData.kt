/*
 * Holds the tag lists from a response's data object; Gson builds the SystemTagData and
 * customizetagData elements from each JSON array.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class TagData(
    var systemtag :List<SystemTagData>,
    var customizetag: List<customizetagData>
) {
  class Deserializer :ResponseDeserializable<TagData>{
    override fun deserialize(content: String) = Gson().fromJson(content, TagData::class.java)
  }
}
