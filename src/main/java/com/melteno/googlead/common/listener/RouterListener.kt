/*
 * A fun interface, so a Kotlin lambda can implement its single onResult callback.
 */
package com.melteno.googlead.common.listener

/**
 * DGRouter 的观察者。
 */
fun interface RouterListener {
    fun onResult(data: Any?)
}
