/*
 * Parses a shutter's name, state, id and raw progress JSON from a response body.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.JsonObject

data class Shutter(
    val name: String = "",
    val state: String = "",
    val id: String = "",
    val progress: JsonObject? = null
) {
    class Deserializer : ResponseDeserializable<Shutter> {
        /**
         * All parameters have defaults, so Gson uses a no-arg constructor and absent keys keep
         * these defaults.
         */
        override fun deserialize(content: String): Shutter? = Gson().fromJson(content, Shutter::class.java)
    }
}
