/*
 * Suspends the calling coroutine until the request finishes, then parses its response with the
 * supplied deserializable.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponse

internal suspend fun <T : Any> Request.awaitDeserialized(deserializable: Deserializable<T>) =
        awaitResponse(deserializable)
