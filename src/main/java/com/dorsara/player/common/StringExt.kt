/*
 * Helpers that turn text-field input into values, using a default instead of throwing.
 */
package com.dorsara.player.common

fun String?.textFieldValue() = if (isNullOrBlank()) "" else this

fun String.parseBoolean(): Boolean {
    // Only "true" in any letter case, or exactly "1", gives true.
    return java.lang.Boolean.parseBoolean(this) || this == "1"
}

fun String.safeInt(fallback: Int = 0): Int {
    return toIntOrNull() ?: fallback
}

fun String.safeLong(fallback: Long = 0L): Long {
    return toLongOrNull() ?: fallback
}
