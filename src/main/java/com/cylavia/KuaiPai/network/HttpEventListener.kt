/*
 * Callbacks through which HttpConnector.takePicture reports a capture's progress, its file
 * address, its end or its failure.
 */
package com.cylavia.KuaiPai.network

/**
 * Told by HttpConnector how a camera command goes.
 */
interface HttpEventListener {
    /** true once the command is done, false while it is still in progress */
    fun onCheckStatus(status: Boolean)

    /** the address of the file that the command made */
    fun onObjectChanged(latestCapturedFileId: String?)

    fun onCompleted()

    fun onError(error: String?)
}
