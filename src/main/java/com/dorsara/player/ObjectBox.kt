package com.dorsara.player

import android.content.Context
import io.objectbox.BoxStore

/**
 * The app's one BoxStore, opened by PlayerApp.onCreate. Kotlin callers read boxStore, Java callers
 * ObjectBox.get().
 */
object ObjectBox {
    lateinit var boxStore: BoxStore
        private set

    fun init(context: Context) {
        boxStore = MyObjectBox.builder()
            .androidContext(context.applicationContext)
            .build()
    }

    @JvmStatic
    fun get(): BoxStore = boxStore
}
