/*
 * Resolves string resources, with format arguments, through the application context, so callers
 * need no Activity reference.
 */
package com.dorsara.player.model

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ResourcesProvider @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun getString(resId: Int, vararg args: Any): String = context.getString(resId, *args)
}
