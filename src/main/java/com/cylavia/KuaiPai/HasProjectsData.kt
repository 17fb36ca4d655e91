/*
 * Holds one page of project results decoded from JSON by Gson: the ProjectItem list plus a count.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class HasProjectsData (
    val list   : ArrayList<ProjectItem>,
    val count  : Int
) {

    class Deserializer : ResponseDeserializable<HasProjectsData> {
        override fun deserialize(content: String)
                = Gson().fromJson(content, HasProjectsData::class.java)
    }

}
