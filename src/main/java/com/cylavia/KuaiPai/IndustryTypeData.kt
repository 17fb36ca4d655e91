/*
 * One industry tag decoded from JSON with Gson: tagid, type, tagname and sort, each read from the
 * JSON key of the same name.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class IndustryTypeData (
    val tagid  : Int,
    val type   : Int,
    val tagname: String,
    val sort   : Int
) {

    class Deserializer : ResponseDeserializable<IndustryTypeData> {
        override fun deserialize(content: String)
                = Gson().fromJson(content, IndustryTypeData::class.java)
    }

}
