/*
 * Supplies a JPEG file part for a Fuel multipart upload and is called with the request being
 * built.
 */
package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.Request
import java.io.File

class UploadPhotoFilePart(private val file: File) : (Request) -> FileDataPart {
    override fun invoke(request: Request) = FileDataPart(file, contentType = "image/jpeg")
}
