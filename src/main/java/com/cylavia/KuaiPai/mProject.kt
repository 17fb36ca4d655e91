/*
 * Parses code, message and integer data from JSON through Gson; because every field has a default,
 * absent keys keep 0 or empty.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class mProject(
    val code: Int=0,
    val msg: String="",
    val data: Int=0
) {
    class Deserializer : ResponseDeserializable<mProject> {
        override fun deserialize(content: String) = Gson().fromJson(content, mProject::class.java)
    }
}
