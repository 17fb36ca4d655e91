/*
 * Lets any ViewGroup inflate a layout with itself as parent, without attaching the result unless
 * asked.
 */
package com.cylavia.KuaiPai

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
