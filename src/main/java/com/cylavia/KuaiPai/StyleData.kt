/*
 * Parses one style entry with its id, name, sort order and created text.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class StyleData (
    val id: Int,
    val name: String,
    val sort: Int,
    val created: String
    ) {
    class Deserializer : ResponseDeserializable<StyleData> {
        /**
         * With no parameter defaults, Gson bypasses the constructor, so absent keys leave fields
         * null or zero.
         */
        override fun deserialize(content: String): StyleData? = Gson().fromJson(content, StyleData::class.java)
    }
}
