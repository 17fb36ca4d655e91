/*
 * Holds a session id and timeout that Gson reads from a response body by matching JSON key names.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class SessionResults(
    val sessionId: String,
    var timeout: Int
    ) {
    class Deserializer : ResponseDeserializable<SessionResults> {
        override fun deserialize(content: String): SessionResults? = Gson().fromJson(content, SessionResults::class.java)
    }
}
