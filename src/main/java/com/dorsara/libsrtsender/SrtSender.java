/*
 * Exposes a native SRT/RIST sender and receiver through JNI, together with integer constants
 * passed to its native calls and a per-stream listener registry. The static block loads the native
 * libraries in a fixed order before any native method can run. Incoming audio and video messages
 * go to processAudioMessage and processVideoMessage, which look up the listener by stream id and
 * drop the message if there is none.
 */
package com.dorsara.libsrtsender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SrtSender {
	static {
		// Libraries are loaded in this order, with srtsender, which holds these native methods,
		// last.
		System.loadLibrary("c++_shared");
		System.loadLibrary("mbedcrypto");
		System.loadLibrary("mbedx509");
		System.loadLibrary("mbedtls");
		System.loadLibrary("srt");
		System.loadLibrary("rist");
		System.loadLibrary("srtsender");
	}

	public static final int SRT_ERROR = -1;

	// media types
	public static final int VIDEO = 0;
	public static final int AUDIO = 1;

	// config record types
	public static final int AVC = 0;
	public static final int VPS = 1;
	public static final int SPS = 2;
	public static final int PPS = 3;
	public static final int HEVC_CODEC_TYPE = 36;

	public static final int AAC = 4;

	// media format indices
	public static final int SAMPLE_RATE = 0;
	public static final int CHANNEL_COUNT = 1;
	public static final int CHANNEL_LAYOUT = 2;

	//RIST MODE_
	public static final int STREAMER = 1;
	public static final int PLAYER = 2;

	//auth errors
	public static final int UNKNOWN_FAIL = 0;
	public static final int AUTH_FAIL = 1;
	public static final int HANDSHAKE_FAIL = 2;
	public static final int CONNECTION_FAIL = 3;

	public static final int TIMESCALE = 90000;

	public static final int AAC_ADTS_CODEC_TYPE = 0xF;
	public static final int MPEG13_AUDIO_CODEC_TYPE = 0x3;
	public static final int AVC_CODEC_TYPE = 0x1B;
	public static final int OPUS_CODEC_TYPE = 0xAD;
	public static final int MPEG23_AUDIO_CODEC_TYPE = 0x4;
	public static final int AC3_CODEC_TYPE = 0x81;
	public static final int EAC3_BLU_RAY_CODEC_TYPE = 0x84;
	public static final int EAC3_ATSC_CODEC_TYPE = 0x87;

	/**
	 * ConcurrentHashMap lets listeners be added or removed while messages are being dispatched; it
	 * rejects null listeners.
	 */
	private final Map<Integer, SrtListener> listeners = new ConcurrentHashMap<>();

	public interface SrtListener {

		void processAudioMessage(byte[] msg, long ts);

		void processVideoMessage(byte[] msg, long pcrTs, long pts, boolean isKeyFrame);
	}

	/**
	 * Startup, cleanup, register, ristRegister and unregister are synchronized on this instance
	 * with each other, while the other native calls are not.
	 */
	public synchronized native int srtStartup();

	public synchronized native int srtCleanup();

	public native int srtClose(int socketId);

	public native int srtConnect(int socketId, int connectMode, String ip, int port, int[] status);

	public native byte[] getConfigRecord(int channelId, int type);

	public native int sendVideoFrame(int channelId, int codecId, byte[] frame, long pts, int dts, byte[] sps, boolean isKeyFrame, int[] pac);

	public native int sendAacFrame(int channelId, int aacProfile, int chCnt, int sampleRate, long pts, int dts, byte[] frame, boolean isKeyFrame, int[] pac);

	public native int sendPatPmt(int channelId, int pmtPid, int pcrPid, int[] pac);

	public native void getMediaFormat(int channelId, int[] media_format, int codecType);

	public native int receive(int ssrc, int numChunks, int[] status);

	public native void getActualIds(int channelId, int[] pids, int[] codecTypes);

	public native int ristConnect(int ssrc, final String hostname, int port);

	public native int getSrtStats(int channelId, CBytePerfMon cBytePerfMon);

	public native int getRistStatsSenderPeer(int channelId, RistStatsSenderPeer ristStatsSenderPeer);

	public synchronized native void register(int streamId, int mode, boolean srtMode,
							  /*sender*/       String sender_ip, int sender_port, int latency,
							  /*listener*/     int srt_server_mode, String url, int port,
							  /*receiver*/     int ssrc, String alias, int udp_buf_size);

	public synchronized native void ristRegister(int streamId, int mode, final String ristUrl);

	public synchronized native void unregister(int streamId);

	public void addListener(int streamId, SrtListener listener) {
		listeners.put(streamId, listener);
	}

	public void removeListener(int streamId) {
		listeners.remove(streamId);
	}

	public void processAudioMessage(int streamId, byte[] pesData, long pts) {
		// Messages for a stream with no registered listener are silently dropped.
		SrtListener listener = listeners.get(streamId);
		if (null != listener) {
			listener.processAudioMessage(pesData, pts);
		}
	}

	public void processVideoMessage(int streamId, byte[] pesData, long pcrTs, long pts, boolean fAvcKey) {
		SrtListener listener = listeners.get(streamId);
		if (null != listener) {
			listener.processVideoMessage(pesData, pcrTs, pts, fAvcKey);
		}
	}
}
