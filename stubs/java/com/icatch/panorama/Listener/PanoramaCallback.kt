// Stand-in for the camera-board vendor SDK's callback (not served by any registry).
package com.icatch.panorama.Listener

interface PanoramaCallback {
    fun onConnectSucceed()

    fun onConnectFailed(msg: String)

    fun onCapture(path: String)
}
