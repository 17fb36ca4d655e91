/*
 * Holds one entry of the work-type list, whose JSON keys Gson matches to the field names; its
 * Deserializer lets Fuel parse a single entry from a response body.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class WorkTypeData(
    val cate_id: Int,
    val fk_user_id: Int,
    val name: String,
    val pano_num: Int
) {
    class Deserializer : ResponseDeserializable<WorkTypeData> {
        override fun deserialize(content: String) =
            Gson().fromJson(content, WorkTypeData::class.java)
    }
}
