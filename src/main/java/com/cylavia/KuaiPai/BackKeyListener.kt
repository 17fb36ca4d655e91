/*
 * Handles back-key presses on the upload screen by showing an end-of-shooting toast and consuming
 * the press.
 */
package com.cylavia.KuaiPai

import android.view.KeyEvent
import android.view.View
import android.widget.Toast

class BackKeyListener(private val fragment: UploadFragment):View.OnKeyListener{
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event!!.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_BACK) {
            // 处理返回键按下事件
            println("press back  ")
            // If the fragment is detached, activity is null and no toast shows.
            fragment.activity?.runOnUiThread {
                Toast.makeText(fragment.activity, "您已经结束拍摄！", Toast.LENGTH_SHORT).show()
            }
            // Only back key-down is consumed; everything else returns false for default handling.
            return true
        }
        return false
    }

}
