package com.cylavia.KuaiPai

/**
 * Private to this file, so only MainActivity.kt can use this key.
 */
private const val ARG_OBJECT = "object"
