/*
 * Cuts JPEG images out of a byte stream by scanning for the FF D8 start marker and the FF D9 end
 * marker, skipping any boundary or header text between frames.
 */
package com.cylavia.KuaiPai.view

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

/**
 * Reads the JPEG frames of a motion-JPEG stream, one at a time, by their start and end markers.
 */
class MJpegInputStream(stream: InputStream) : BufferedInputStream(stream) {

    /** The next frame, or null at the end of the stream. */
    @Throws(IOException::class)
    fun readMJpegFrame(): Bitmap? {
        var previous = -1
        var current = read()
        while (current >= 0 && !(previous == 0xFF && current == 0xD8)) {
            previous = current
            current = read()
        }
        // The stream ended before any start marker, so there is no frame.
        if (current < 0) return null
        val frame = ByteArrayOutputStream()
        frame.write(0xFF)
        frame.write(0xD8)
        previous = current
        while (true) {
            current = read()
            // A stream that ends inside a frame also gives null, and the partial bytes are
            // dropped.
            if (current < 0) return null
            frame.write(current)
            if (previous == 0xFF && current == 0xD9) break
            previous = current
        }
        val bytes = frame.toByteArray()
        // decodeByteArray returns null for bytes it cannot decode, so null can also mean a bad
        // frame.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
