/*
 * Uploads all photos concurrently, waits for every upload, then ends the batch as a new project or
 * an addition, by upload type.
 */
package com.cylavia.KuaiPai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UploadAllPhotos(private val fragment: UploadFragment, private val photos: MutableList<String>) {
    suspend operator fun  invoke(scope: CoroutineScope){
        val activity = fragment.activity as MainActivity
        // Titles are taken by photo position, so photosTitle must have at least as many entries as
        // photos.
        photos.mapIndexed { index, photo ->
            val title = activity.photosTitle[index]
            // All jobs are launched inside the map before any join, so uploads run in parallel.
            scope.launch{
                fragment.uploadImageWithBlocking(index, photo, title)
            }
        }.forEach { it.join() }
        println("upload photo succeed: ${fragment.uploadeds.size}")
        println("uploadtype${fragment.uploadType}")
        // 0: upload as a new project, 1: add to an existing project
        if(fragment.uploadType == 0){

            // An upload type other than 0 or 1 runs neither finishing step.
            fragment.batchUploadAll()

        }else if(fragment.uploadType == 1){
            fragment.bathAddPhotoToProjectExisted()
        }
    }
}
