/*
 * Retries the camera Wi-Fi check every two seconds, cancelling the last pending request each
 * round, until checkNet's callback removes the reschedule.
 */
package com.cylavia.KuaiPai

class CameraCheckRunnable(private val fragment: UploadFragment):Runnable{
    override fun run() {
        fragment.checkContectReq?.cancel()
        fragment.checkContectReq = null
        fragment.handler.postDelayed(this, 2000)
        fragment.count++
        println(" try connect to camera wifi ${fragment.count} time")
        fragment.checkNet {
            fragment.handler.removeCallbacks(this)
        }
    }
}
