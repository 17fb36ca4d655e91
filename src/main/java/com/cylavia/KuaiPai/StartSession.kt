/*
 * Parses a started session's name, state and nested SessionResults from a response body.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class StartSession(
    val name: String,
    var state: String,
    var results: SessionResults
) {
    class Deserializer : ResponseDeserializable<StartSession> {
        /**
         * Gson builds the nested results object itself, without calling
         * SessionResults.Deserializer.
         */
        override fun deserialize(content: String): StartSession? = Gson().fromJson(content, StartSession::class.java)
    }
}
