/*
 * Holds a name and state decoded from a JSON response; the nested deserializer lets Fuel build it
 * with Gson.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class ClientVersion(val name: String, var state: String) {
    class Deserializer : ResponseDeserializable<ClientVersion> {
        override fun deserialize(content: String): ClientVersion {
            return Gson().fromJson(content, ClientVersion::class.java)
        }
    }
}
