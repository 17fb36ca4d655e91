/*
 * Maps a JSON tag object, with its id, owner, name and sort value, to a data class through Gson.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class customizetagData(val tagid: Int,val user_id: Int,val tagname: String,val sort: Int) {
    class Deserializer : ResponseDeserializable<customizetagData> {
        override fun deserialize(content: String) = Gson().fromJson(content, customizetagData::class.java)
    }
}
