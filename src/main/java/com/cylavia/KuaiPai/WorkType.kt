/*
 * Models a JSON reply made of a code, a message and a list of work categories; its Deserializer
 * lets Fuel parse a response body into it with Gson.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class WorkType(
    var code: String,
    var msg: String,
    val data: List<WorkTypeData>
) {
    class Deserializer : ResponseDeserializable<WorkType> {
        override fun deserialize(content: String) =
            Gson().fromJson(content, WorkType::class.java)
    }
}
