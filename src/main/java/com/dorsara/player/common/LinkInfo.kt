/*
 * Pairs a url string with start and end integers, compared by value.
 */
package com.dorsara.player.common

internal data class LinkInfo(val url: String, val start: Int, val end: Int)
