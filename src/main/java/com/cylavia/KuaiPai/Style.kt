/*
 * Parses a reply holding a code, a message and a list of StyleData entries from a response body.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Style (
    var code: String,
    var msg: String,
    val data: List<StyleData>
) {
    class Deserializer : ResponseDeserializable<Style> {
        override fun deserialize(content: String): Style? = Gson().fromJson(content, Style::class.java)
    }
}
