/*
 * Parses a JSON response body into a code and message through Gson, so Fuel can return it as a
 * typed object.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class check(
    val code: Int,
    val msg: String
) {
    class Deserializer : ResponseDeserializable<check> {
        override fun deserialize(content: String) = Gson().fromJson(content, check::class.java)
    }
}
