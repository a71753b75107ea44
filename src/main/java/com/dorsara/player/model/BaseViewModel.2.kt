package com.dorsara.player.model

/**
 * Long constant.
 */
private const val TIMEOUT = 5_000L
