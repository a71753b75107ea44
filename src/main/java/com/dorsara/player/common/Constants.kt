package com.dorsara.player.common

const val OFFSET = "offset"

const val LATENCY_DEF = 2000
const val BUFFERING_DEF = 500
const val BITRATE_DEF = 65000
const val STEADY_ENABLED = "steady"

const val BUFFERING = "buffering"
const val BITRATE = "bitrate"

// SRT
const val SRT_MODE = "mode"
/**
 * Allowed values stored under the SRT_MODE key.
 */
const val SRT_MODE_LISTENER = "listener"
const val SRT_MODE_CALLER = "caller"
const val SRT_MODE_RENDEZVOUS = "rendezvous"

const val SRTO_LATENCY = "latency"
const val SRTO_MAXBW = "maxbw" // if 0, maxbw remains relative to input rate (BW limited to normal input transmission rate) (Bytes/sec)
const val SRTO_PBKEYLEN = "pbkeylen" // Encryption KM length, in bytes: 0/16/24/32
const val SRTO_PASSPHRASE = "passphrase" // A string used for encrypting media stream
const val SRTO_STREAMID = "streamid" // A string used as conference ID
/**
 * The default is one of the allowed key lengths 0/16/24/32 listed above.
 */
const val PBKEYLEN_DEF = 16

const val HTTP_TYPE_AUTO = 0
const val HTTP_TYPE_HLS = 1
const val HTTP_TYPE_DASH = 2
const val HTTP_TYPE_PROGRESSIVE_MEDIA = 3

/**
 * DRM_TYPE_NONE is 0, so an unset zero value means no DRM.
 */
const val DRM_TYPE_NONE = 0
const val DRM_TYPE_WIDEVINE = 1
const val DRM_TYPE_CLEARKEY = 2
const val DRM_TYPE_PLAYREADY = 3
