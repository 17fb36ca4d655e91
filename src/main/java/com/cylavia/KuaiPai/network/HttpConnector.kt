/*
 * Sends JSON commands to a camera's HTTP API by POSTing to /osc/<command> on the given host.
 * takePicture starts a capture through execute, then polls the status command with the returned id
 * every half second, reporting each step to an HttpEventListener. livePreview posts to the same
 * execute endpoint and hands back the raw response stream. execute reads any reply, error statuses
 * included, as one JSON object, and post holds the connection set-up that both share.
 */
package com.cylavia.KuaiPai.network

import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * The camera's HTTP API (Open Spherical Camera commands) at the host it is given. Its calls block:
 * run them off the main thread.
 */
class HttpConnector(private val host: String) {

    /** Takes a picture, then asks for the command's status until it is done. */
    fun takePicture(listener: HttpEventListener) {
        try {
            var reply = execute("commands/execute", JSONObject().put("name", "camera.takePicture"))
            // Each poll reports false first. Any state other than inProgress ends the loop, so a
            // done or error reply stops polling.
            while (reply.optString("state") == "inProgress") {
                listener.onCheckStatus(false)
                Thread.sleep(500)
                reply = execute("commands/status", JSONObject().put("id", reply.getString("id")))
            }
            // Any state but done is a failure, reported with the camera's error message when the
            // reply has one and with the whole reply otherwise.
            if (reply.optString("state") != "done") {
                listener.onError(reply.optJSONObject("error")?.optString("message") ?: reply.toString())
                return
            }
            // onCheckStatus(true), onObjectChanged and onCompleted come only after a done reply,
            // and in that order.
            listener.onCheckStatus(true)
            listener.onObjectChanged(reply.getJSONObject("results").getString("fileUrl"))
            listener.onCompleted()
        } catch (e: IOException) {
            listener.onError(e.toString())
        } catch (e: JSONException) {
            listener.onError(e.toString())
        }
    }

    /** The motion-JPEG stream of the camera's live preview. */
    val livePreview: InputStream
        @Throws(IOException::class, JSONException::class)
        get() = post("commands/execute", JSONObject().put("name", "camera.getLivePreview")).inputStream

    private fun execute(command: String, body: JSONObject): JSONObject {
        val connection = post(command, body)
        // Replies with status 400 and above carry their body on the error stream, which is parsed
        // the same way.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }

    private fun post(command: String, body: JSONObject): HttpURLConnection {
        val connection = URL("http://$host/osc/$command").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = 6000
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8")
        // The body is written and its stream closed here, and the caller reads the reply from the
        // returned connection.
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return connection
    }
}
