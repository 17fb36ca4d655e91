/*
 * Turns a JSON reply into an integer code, a message and a nested project page, through Fuel's
 * deserializer hook.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class HasProjects (
    val code  : Int,
    val msg   : String,
    val data  : HasProjectsData
) {

    class Deserializer : ResponseDeserializable<HasProjects> {
        /**
         * Gson fills the nested data field itself by reflection, without calling
         * HasProjectsData.Deserializer.
         */
        override fun deserialize(content: String)
                = Gson().fromJson(content, HasProjects::class.java)
    }

}
