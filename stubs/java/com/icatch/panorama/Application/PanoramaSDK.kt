// Stand-in for the camera-board vendor SDK (not served by any registry), a plain stand-in of the
// device: connecting to a named Wi-Fi reports success and the board takes one panorama, a real
// JPEG written into the output folder and reported by its path; without a Wi-Fi name it reports
// failure. Callbacks arrive on the main thread.
package com.icatch.panorama.Application

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import com.icatch.panorama.Listener.PanoramaCallback
import java.io.File

class PanoramaSDK private constructor() {
    private var folder = ""
    private var callback: PanoramaCallback? = null
    private var count = 0

    fun setOutputFolder(folder: String): PanoramaSDK {
        this.folder = folder
        return this
    }

    fun setCallback(callback: PanoramaCallback): PanoramaSDK {
        this.callback = callback
        return this
    }

    fun initCfg(): PanoramaSDK = this

    fun connectCamera(ssid: String?) {
        val callback = callback ?: return
        val main = Handler(Looper.getMainLooper())
        if (ssid.isNullOrEmpty() || ssid == "<unknown ssid>") {
            main.post { callback.onConnectFailed("no camera board on Wi-Fi \"$ssid\"") }
            return
        }
        main.post { callback.onConnectSucceed() }
        Thread {
            val file = File(folder, "board_${System.currentTimeMillis()}_${++count}.jpg")
            val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.rgb(40, 90, 160))
            canvas.drawCircle(100f + 50f * (count % 5), 100f, 40f, Paint().apply { color = Color.YELLOW })
            File(folder).mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            main.post { callback.onCapture(file.absolutePath) }
        }.start()
    }

    companion object {
        private val instance = PanoramaSDK()

        @JvmStatic
        fun getInstance() = instance
    }
}
