package com.cylavia.KuaiPai

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.google.gson.Gson

internal class ReleaseResponseHandler(private val fragment: UploadFragment, private val activity: MainActivity):(Request, Response, Result<String, FuelError>) -> Unit{
    override fun invoke(req: Request, res: Response, result: Result<String, FuelError>) {
        val(info, error) = result
        // A network error or a missing body is treated as a failed release.
        if(error!=null || info == null ){
            println("::===> 发布全景的时候出现网络错误")
            // Dialogs are posted to the UI thread.
            activity.runOnUiThread {
                fragment.showUploadFailDailog()
            }
        }else{
            // An empty or unreadable body, such as an error page, gives null.
            val releaseInfo = runCatching { Gson().fromJson(info, Release::class.java) }.getOrNull()

            // Only code 100 counts as success. Any other code, even in well-formed JSON, or no
            // readable reply, shows the failure dialog.
            if (releaseInfo?.code != 100) {
                println("::===> 发布全景格式错误")
                activity.runOnUiThread {
                    fragment.showUploadFailDailog()
                }
            } else {
                println("::===> 发布全景完成...")
                activity.runOnUiThread {
                    fragment.showFinishProjectDialog()
                }
            }
        }

    }
}
