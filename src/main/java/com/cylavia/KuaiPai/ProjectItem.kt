/*
 * Models one project as parsed from JSON, with a nested deserializer so a Fuel request can turn a
 * response body into one ProjectItem.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class ProjectItem(
        val pano_id: Int,
        val icon_src: String,
        val full_icon_src: String,
        val tag_id: String,
        val logo: String,
        val mull_logo: String,
        val addtime: String,
        val seecount: Int,
        val pano_name: String,
        val pano_dec: String,
        val logolink: String,
        val panoview_url: String,
        var pro: String,
        val city: String,
        val area:String,
        val trade:String
) {
    class Deserializer : ResponseDeserializable<ProjectItem> {
        /**
         * Gson matches JSON keys to these property names as spelled; a missing key leaves its
         * field null or zero despite the non-null types.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, ProjectItem::class.java)
    }
}
