/*
 * Supplies the wrapped file as a JPEG multipart part for a Fuel upload, ignoring the request
 * passed in.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import java.io.File

internal class UploadImageFilePart(private val file: File): (Request)->FileDataPart{
    override fun invoke(rq: Request): FileDataPart {
        return FileDataPart(file, contentType = "image/jpeg")
    }
}
