/*
 * Wraps a reply listing industry tags; code is a string here, and Gson builds each list element by
 * reflection.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class IndustryType (
    var code : String,
    var msg : String,
    val data : List<IndustryTypeData>
) {

    class Deserializer : ResponseDeserializable<IndustryType> {
        override fun deserialize(content: String)
                = Gson().fromJson(content, IndustryType::class.java)
    }

}
