/*
 * Holds a signed-in user's access token, avatar and nickname, and lets Fuel build one from a JSON
 * reply through Gson.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class LoginData(var access_token:String="",
             var avatar:String="",val nickname:String="") {
    class Deserializer:ResponseDeserializable<LoginData> {
        override fun deserialize(content: String)= Gson().fromJson(content,LoginData::class.java)
    }
}
