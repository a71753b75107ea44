package com.dorsara.libsrtsender;

/**
 * RIST sender statistics of one peer, the type that SrtSender.getRistStatsSenderPeer takes; nothing
 * reads its counters.
 */
public class RistStatsSenderPeer {
}
