/*
 * Plays a motion-JPEG stream in an ImageView. A background thread reads frames from the current
 * source and posts each one to the main thread as the shown bitmap. The volatile playing and
 * source fields let the UI thread stop that thread or swap its input.
 */
package com.cylavia.KuaiPai.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import java.io.IOException

/**
 * Shows the frames of a motion-JPEG source while it plays; a thread of its own reads them.
 */
class MJpegView(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    @Volatile private var source: MJpegInputStream? = null
    @Volatile private var playing = false

    fun play() {
        playing = true
        startReading()
    }

    fun stopPlay() {
        playing = false
    }

    fun setSource(source: MJpegInputStream?) {
        // The old stream is closed before the new source is set and reading starts on it.
        this.source?.let { try { it.close() } catch (e: IOException) { } }
        this.source = source
        startReading()
    }

    private fun startReading() {
        val stream = source ?: return
        if (!playing) return
        Thread {
            // The loop ends when play stops, when the source is replaced, or when a read fails or
            // the stream ends.
            while (playing && source === stream) {
                val frame = try { stream.readMJpegFrame() } catch (e: IOException) { null } ?: break
                post { setImageBitmap(frame) }
            }
        }.start()
    }
}
