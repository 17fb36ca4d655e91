/*
 * Parses a code and message from a JSON response through Gson, for use with Fuel's deserializer
 * interface.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class uploaded (
    val code:Int,
    val msg:String
) {
    class Deserializer : ResponseDeserializable<uploaded> {
        override fun deserialize(content: String) = Gson().fromJson(content, uploaded::class.java)
    }
}
