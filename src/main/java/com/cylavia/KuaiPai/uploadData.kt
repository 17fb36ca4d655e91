/*
 * Holds four URL strings that Gson parses from a JSON upload response; fullthumburl alone is a
 * var, so callers can reassign it.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class uploadData(
    val url: String,
    val fullurl: String,
    val thumburl: String,
    var fullthumburl: String
) {
    class Deserializer : ResponseDeserializable<uploadData> {
        override fun deserialize(content: String) = Gson().fromJson(content, uploadData::class.java)
    }
}
