package com.cylavia.KuaiPai

object Constraint{
    /**
     * Each address below can be pointed elsewhere by the system property named beside it, read at
     * each call.
     */
    val serverUrl get() = System.getProperty("kuaipai.serverUrl") ?: "https://editor.panorama.example/"
    val panoUrl = "https://view.panorama.example/#/panoview/"
    /**
     * This is panoUrl without its scheme prefix.
     */
    val urlBlock = "view.panorama.example/#/panoview/"
    val defaultShareTitle = ""
    val defaultShareDescribe = ""
    // the camera's address on its own Wi-Fi
    val cameraHost get() = System.getProperty("kuaipai.cameraHost") ?: "192.168.1.1"
    // asked to tell whether the phone reaches the internet
    val netCheckUrl get() = System.getProperty("kuaipai.netCheckUrl") ?: "https://www.baidu.com/"
    // registers uploaded photos for the user's next project
    val NEW_PROJECT_ADD_POTOS = "api/user/batchuploadpanotemps?token="
}
