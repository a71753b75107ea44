package com.dorsara.libsrtsender;

/**
 * SRT connection statistics, the type that SrtSender.getSrtStats takes; nothing reads its counters.
 */
public class CBytePerfMon {
}
