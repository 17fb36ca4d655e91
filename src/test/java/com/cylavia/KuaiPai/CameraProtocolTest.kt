/*
 * Tests the camera code without the UI. An HttpConnector pointed at a port with no server must
 * report one error and nothing else. MJpegInputStream must pull whole frames out of a
 * multipart-style byte stream and give null for a frame cut short.
 */
package com.cylavia.KuaiPai

import android.graphics.Bitmap
import com.cylavia.KuaiPai.network.HttpConnector
import com.cylavia.KuaiPai.network.HttpEventListener
import com.cylavia.KuaiPai.view.MJpegInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The camera protocol's error path and the motion-JPEG framing that the shooting screen rests on. */
@RunWith(RobolectricTestRunner::class)
class CameraProtocolTest {

    @Test
    fun anUnreachableCameraIsReportedAsAnErrorAndNothingCompletes() {
        val events = mutableListOf<String>()
        // Nothing is expected to answer on port 1 here, so post throws and takePicture calls only
        // onError.
        HttpConnector("127.0.0.1:1").takePicture(object : HttpEventListener {
            override fun onCheckStatus(status: Boolean) { events += "status" }
            override fun onObjectChanged(latestCapturedFileId: String?) { events += "file" }
            override fun onCompleted() { events += "completed" }
            override fun onError(error: String?) { events += "error" }
        })
        assertEquals(listOf("error"), events)
    }

    @Test
    fun framesAreReadBetweenTheirMarkersUntilTheStreamEnds() {
        // Encodes a blank bitmap of the given width and half that height as a JPEG.
        fun jpeg(width: Int) = ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
        }.toByteArray()
        val stream = ByteArrayOutputStream()
        for (frame in listOf(jpeg(64), jpeg(32))) {
            // The boundary and header text before each frame are skipped by the reader's scan for
            // the start marker.
            stream.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".toByteArray())
            stream.write(frame)
            stream.write("\r\n".toByteArray())
        }
        // The cut-off third frame has a start marker but no end marker.
        stream.write(jpeg(16).copyOf(20)) // cut off inside a frame
        val frames = MJpegInputStream(ByteArrayInputStream(stream.toByteArray()))
        assertEquals(64, frames.readMJpegFrame()!!.width)
        assertEquals(32, frames.readMJpegFrame()!!.width)
        // The read finds that start marker, runs to the end without an end marker and gives null,
        // leaving the stream fully consumed.
        assertNull(frames.readMJpegFrame())
        assertTrue(frames.read() < 0)
    }
}
