/*
 * Models a reply with a code, a message and integer data; its Deserializer lets Fuel's
 * responseObject parse the body with Gson.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Release(val code: Int,val msg:String,val data:Int) {

    class Deserializer:ResponseDeserializable<Release>{
        override fun deserialize(content: String): Release {
            return Gson().fromJson(content, Release::class.java)
        }
    }
}
