/*
 * Reads only the code field from a JSON response through Gson; Gson ignores any other fields in
 * the body.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class deleteProject(
    val code: Int
) {
    class Deserializer : ResponseDeserializable<deleteProject> {
        override fun deserialize(content: String) = Gson().fromJson(content, deleteProject::class.java)
    }
}
