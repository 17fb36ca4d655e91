/*
 * Decodes a login reply into a string code, a message and LoginData, with Fuel passing the body
 * text to Gson.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Login (
    val code  : String = "",
    val msg   : String = "",
    val data  : LoginData
) {

    class Deserializer : ResponseDeserializable<Login> {
        override fun deserialize(content: String)
                = Gson().fromJson(content, Login::class.java)
    }

}
