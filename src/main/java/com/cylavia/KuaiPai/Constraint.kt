package com.cylavia.KuaiPai

object Constraint{
    val serverUrl = "https://editor.panorama.example/"
    val panoUrl = "https://view.panorama.example/#/panoview/"
    /**
     * This is panoUrl without its scheme prefix.
     */
    val urlBlock = "view.panorama.example/#/panoview/"
    val defaultShareTitle = ""
    val defaultShareDescribe = ""
}
