/*
 * Models a JSON response with a fingerprint and a raw JSON state object, which Fuel decodes
 * through the nested Gson deserializer.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * The defaults allow an instance to be created with no arguments.
 */
data class FileSaving(val fingerprint: String = "", val state: JsonObject? = null) {
    class Deserializer : ResponseDeserializable<FileSaving> {
        override fun deserialize(content: String): FileSaving {
            return Gson().fromJson(content, FileSaving::class.java)
        }
    }
}
