/*
 * Receives a media stream over SRT through the shared SrtSender and feeds its audio and video into
 * StreamBuffers for the player. start() runs one worker thread that registers this connection and
 * itself as listener, connects, then polls receive until closed, interrupted or failed. The sender
 * delivers frames through processAudioMessage and processVideoMessage. On the first data-bearing
 * poll, getActualIds finds the pids and codec types, the buffers are created and stream info is
 * announced. Codec data is fetched lazily before a frame is written, and frames are dropped until
 * it exists. close() can be reached from release() on another thread or from the worker's finally,
 * so mState is volatile and close() is synchronized.
 */
package com.dorsara.libsldp;

import android.util.Log;

import com.dorsara.libsrtsender.SrtSender;

import java.util.ArrayList;
import java.util.Collection;

class SrtConnection extends Connection implements SrtSender.SrtListener {
    private final String TAG = "SrtConnection";
    private final SrtConfig mConfig;
    /**
     * Only the constructor sets ACTIVE. Once close() sets CLOSED it stays CLOSED, and the worker
     * loop checks it on every pass.
     */
    private volatile SRT_STATE mState;
    /**
     * Non-null after the first start(), so later start() calls return at once and a connection
     * runs at most one worker.
     */
    private Thread mSenderThread;
    /**
     * Taken from ConnectionManager at construction and may be null. In that case the worker
     * reports DISCONNECTED with UNKNOWN_FAIL and stops.
     */
    private final SrtSender sender;

    private StreamBuffer audioStream;
    private int audioType;
    /**
     * Stays 0 until discovery finds an audio pid. The worker treats both pids being 0 as discovery
     * not done yet.
     */
    private int audioPid;

    private StreamBuffer videoStream;
    private int videoType;
    /**
     * Same rule as audioPid. Any positive value here or in audioPid stops discovery.
     */
    private int videoPid;

    // Number of chunks requested per receive call; raised once stream info is known.
    private int numChunks = 1;

    SrtConnection(int connId, final SrtConfig config) {
        this.connectionId_ = connId;
        this.mConfig = config;
        this.sender = ConnectionManager.INSTANCE.getSrtSender();
        mState = SRT_STATE.ACTIVE;
    }

    /**
     * The state check makes this run once: whichever of release() or the worker's finally arrives
     * first sets the status reported with DISCONNECTED, and later calls do nothing. It closes
     * through the manager's current sender rather than the field.
     */
    private synchronized void close(SldpPlayer.Status status) {
        if (mState != SRT_STATE.CLOSED) {
            mState = SRT_STATE.CLOSED;

            SrtSender srtSender = ConnectionManager.INSTANCE.getSrtSender();
            if (srtSender != null) {
                srtSender.srtClose(connectionId_);
            }

            notifyOnStateChange(SldpPlayer.ConnectionState.DISCONNECTED, status);
        }
    }

    /**
     * For HEVC, records 1, 2 and 3 are read as SPS, PPS and VPS; only the SPS is checked for null.
     * For AVC, one record is parsed as a sequence header. Other types never get codec data, so
     * processVideoMessage writes none of their frames.
     */
    private void getVideoConfigRecord(final SrtSender sender) {
        switch (this.videoType) {
            case SrtSender.HEVC_CODEC_TYPE : {
                byte [] sps = sender.getConfigRecord(connectionId_, 1);
                if (sps != null) {
                    byte [] pps = sender.getConfigRecord(connectionId_, 2);
                    byte [] vps = sender.getConfigRecord(connectionId_, 3);
                    CodecData data = CodecData.newHevc(sps, pps, vps);
                    setExtradata(this.videoStream, data);
                }
                break;
            }
            case SrtSender.AVC_CODEC_TYPE : {
                byte [] configRecord = sender.getConfigRecord(connectionId_, SrtSender.AVC);
                if (configRecord != null) {
                    CodecData data = CodecData.parseSeqHeader("video/avc", configRecord);
                    setExtradata(this.videoStream, data);
                }
                break;
            }
            default:
                break;
        }
    }

    private void initAudioStream() {
        this.audioStream = StreamBuffer.createAudioBuffer();
        this.audioStream.setTimescale(SrtSender.TIMESCALE);
        this.audioStream.setConnectionId(connectionId_);
        // Audio is stream id 2 and video is id 1. getStreamByStreamId matches only these ids.
        this.audioStream.setStreamId(2);
        this.audioStream.setState(StreamBuffer.STATE.PLAY);
        this.audioStream.setStream("AUDIO");
    }

    private void initVideoStream() {
        this.videoStream = StreamBuffer.createVideoBuffer();
        this.videoStream.setTimescale(SrtSender.TIMESCALE);
        this.videoStream.setConnectionId(connectionId_);
        this.videoStream.setStreamId(1);
        // A size of -1 × -1 marks the size as unknown until setExtradata replaces it with the
        // codec's dimensions.
        this.videoStream.setSize(new SldpPlayer.Size(-1, -1));
        this.videoStream.setState(StreamBuffer.STATE.PLAY);
        this.videoStream.setStream("VIDEO");
    }

    /**
     * Only the AAC and AC-3/E-AC-3 types are handled. MP3 and Opus have no case here, and
     * processAudioMessage writes them without codec data.
     */
    private void setAudioCodecData(final SrtSender sender, int audioType) {
        switch (audioType) {
            case SrtSender.AAC_ADTS_CODEC_TYPE : {
                // AAC
                byte [] configRecord = sender.getConfigRecord(connectionId_, SrtSender.AAC);
                if (configRecord != null) {
                    CodecData data = CodecData.parseSeqHeader("audio/mp4a-latm", configRecord);
                    setExtradata(this.audioStream, data);
                }
                break;
            }
            case SrtSender.AC3_CODEC_TYPE:
            case SrtSender.EAC3_BLU_RAY_CODEC_TYPE:
            case SrtSender.EAC3_ATSC_CODEC_TYPE:
            {
                // Codec data is built only when the sample rate is positive; it and the channel
                // count go to newAC3 or newEAC3.
                int[] result = new int[3];
                sender.getMediaFormat(connectionId_, result, audioType);
                if (result[SrtSender.SAMPLE_RATE] > 0) {
                    CodecData data = (audioType == SrtSender.AC3_CODEC_TYPE) ?
                            CodecData.newAC3(result[SrtSender.SAMPLE_RATE], result[SrtSender.CHANNEL_COUNT]) :
                            CodecData.newEAC3(result[SrtSender.SAMPLE_RATE], result[SrtSender.CHANNEL_COUNT]);
                    setExtradata(this.audioStream, data);
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * A null codecData leaves the stream untouched, so its codec data stays null and the caller
     * tries again on the next frame. Otherwise the size is also taken from the codec's width and
     * height.
     */
    private void setExtradata(StreamBuffer stream, CodecData codecData) {
        if (codecData != null) {
            stream.setCodecData(codecData);
            stream.setSize(new SldpPlayer.Size(codecData.getWidth(), codecData.getHeight()));
        }
    }

    @Override
    long getBytesRecv() {
        return 0;
    }

    @Override
    long getBytesSent() {
        return 0;
    }

    @Override
    StreamBuffer getStreamByStreamId(final int requestedStreamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, requestedStreamId));
        if (this.videoStream != null) {
            if (this.videoStream.getStreamId() == requestedStreamId) {
                return this.videoStream;
            }
        }

        if (this.audioStream != null) {
            if (this.audioStream.getStreamId() == requestedStreamId) {
                return this.audioStream;
            }
        }
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        Collection<StreamBuffer> result = new ArrayList<>();
        if (videoStream != null) {
            result.add(videoStream);
        }
        if (audioStream != null) {
            result.add(audioStream);
        }
        return result;
    }

    @Override
    public void processAudioMessage(byte[] data, long timestamp) {
        if (audioStream == null) {
            return;
        }

        switch (audioType) {
            case SrtSender.MPEG13_AUDIO_CODEC_TYPE:
            case SrtSender.MPEG23_AUDIO_CODEC_TYPE:
                audioStream.writeMp3Frame(timestamp, 0, data);
                break;
            case SrtSender.AAC_ADTS_CODEC_TYPE:
                if (audioStream.getCodecData() == null) {
                    setAudioCodecData(sender, audioType);
                }
                if (audioStream.getCodecData() != null) {
                    audioStream.writeAacFrame(timestamp, 0, data);
                }
                break;
            case SrtSender.EAC3_BLU_RAY_CODEC_TYPE:
            case SrtSender.EAC3_ATSC_CODEC_TYPE:
                if (audioStream.getCodecData() == null) {
                    setAudioCodecData(sender, audioType);
                }
                if (audioStream.getCodecData() != null) {
                    audioStream.writeEAC3Frame(timestamp, 0, data);
                }
                break;
            case SrtSender.AC3_CODEC_TYPE:
                if (audioStream.getCodecData() == null) {
                    setAudioCodecData(sender, audioType);
                }
                if (audioStream.getCodecData() != null) {
                    audioStream.writeAC3Frame(timestamp, 0, data);
                }
                break;
            case SrtSender.OPUS_CODEC_TYPE:
                audioStream.writeOpusFrame(timestamp, 0, data);
                break;
            default:
                break;
        }
    }

    @Override
    public void processVideoMessage(byte[] data, long timestamp, long cts, boolean keyframe) {
        if (this.videoStream == null) {
            return;
        }

        if (this.videoStream.getCodecData() == null) {
            getVideoConfigRecord(sender);
        }

        if (this.videoStream.getCodecData() != null) {
            this.videoStream.writeAvcFrame(timestamp, (int) cts, data, keyframe);
        }
    }

    @Override
    void release() {
        close(SldpPlayer.Status.SUCCESS);
    }

    void start() {
        if (mSenderThread != null) {
            return;
        }

        mSenderThread = new Thread() {
            @Override
            public void run() {

                // Reported before the null check, so a null sender yields INITIALIZED and then
                // DISCONNECTED.
                notifyOnStateChange(SldpPlayer.ConnectionState.INITIALIZED, SldpPlayer.Status.SUCCESS);

                // Returns before the try, so unregister and removeListener are not called on this
                // path.
                if (sender == null) {
                    notifyOnStateChange(SldpPlayer.ConnectionState.DISCONNECTED, SldpPlayer.Status.UNKNOWN_FAIL);
                    return;
                }

                // The listener is added before connecting, so frames received from the first
                // receive call onward can reach this connection.
                sender.addListener(connectionId_, SrtConnection.this);

                // Encryption is enabled only when the passphrase has 10 to 64 characters and
                // pbkeylen is 16, 24 or 32. For example, an 8-character passphrase gives usePass
                // false, although the passphrase is still passed to register.
                boolean usePass = false;
                if (mConfig.passphrase != null) {
                    if (mConfig.passphrase.length() >= 10 && mConfig.passphrase.length() <= 64) {
                        if (mConfig.pbkeylen == 16 || mConfig.pbkeylen == 24 || mConfig.pbkeylen == 32) {
                            usePass = true;
                        }
                    }
                }
                // A stream id is sent only when it has 1 to 512 characters. An empty or longer one
                // becomes null.
                String useStreamId = null;
                if (mConfig.streamid != null) {
                    if (mConfig.streamid.length() > 0 && mConfig.streamid.length() <= 512) {
                        useStreamId = mConfig.streamid;
                    }
                }

                int result;
                // A one-element out-parameter that srtConnect and receive fill with a failure
                // code. The finally block reads it to choose the status.
                int[] errorCode = new int[] { 0 };

                try {
                    // The literal arguments after useStreamId are passed to the sender as they
                    // stand.
                    sender.register(
                            connectionId_,
                            SrtSender.PLAYER,
                            usePass,
                            mConfig.passphrase,
                            mConfig.pbkeylen,
                            mConfig.latency,
                            mConfig.maxbw,
                            useStreamId,
                            0,
                            5000,
                            "LarixBroadcaster-Android",
                            1);

                    result = sender.srtConnect(connectionId_, mConfig.connectMode, mConfig.host, mConfig.port, errorCode);
                    // Checking CLOSED as well means a release() that ran during connecting ends
                    // the worker before CONNECTED is reported.
                    if (result == SrtSender.SRT_ERROR || mState == SRT_STATE.CLOSED) {
                        throw new SrtError();
                    }

                    notifyOnStateChange(SldpPlayer.ConnectionState.CONNECTED, SldpPlayer.Status.SUCCESS);

                    while (!isInterrupted()) {
                        if (mState == SRT_STATE.CLOSED) {
                            break;
                        }

                        result = sender.receive(connectionId_, numChunks, errorCode);
                        if (result == SrtSender.SRT_ERROR) {
                            throw new SrtError();
                        }
                        // The sleep can throw InterruptedException, which leaves the loop through
                        // the catch below.
                        if (result == 0) {
                            // no data received
                            sleep(100);
                        } else {
                            // Discovery runs on each data-bearing poll until a pid is found. If
                            // neither pid is positive, both stay 0 and it repeats.
                            if (videoPid == 0 && audioPid == 0) {

                                int[] pid = new int[2];
                                int[] type = new int[2];
                                sender.getActualIds(connectionId_, pid, type);

                                if (pid[SrtSender.VIDEO] > 0) {
                                    videoPid = pid[SrtSender.VIDEO];
                                    videoType = type[SrtSender.VIDEO];
                                    initVideoStream();
                                    Log.d(TAG, String.format("Has video stream pid=%d type=%d", videoPid, videoType));
                                }

                                if (pid[SrtSender.AUDIO] > 0) {
                                    audioPid = pid[SrtSender.AUDIO];
                                    audioType = type[SrtSender.AUDIO];
                                    initAudioStream();
                                    Log.d(TAG, String.format("Has audio stream pid=%d type=%d", audioPid, audioType));
                                }

                                if (videoPid > 0 || audioPid > 0) {
                                    onStreamInfoReceived(); // notify listener
                                    numChunks = 50; // set some bigger number
                                }
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the exception cleared.
                    Thread.currentThread().interrupt();
                } catch (SrtError error) {
                    // status is taken from the error code below
                } finally {
                    // Runs on every exit from the try. Any code other than the three listed,
                    // including 0 after a normal break, maps to UNKNOWN_FAIL. That status is
                    // dropped if release() already closed the connection.
                    SldpPlayer.Status status;
                    switch (errorCode[0]) {
                        case SrtSender.AUTH_FAIL:
                            status = SldpPlayer.Status.AUTH_FAIL;
                            break;
                        case SrtSender.HANDSHAKE_FAIL:
                            status = SldpPlayer.Status.HANDSHAKE_FAIL;
                            break;
                        case SrtSender.CONNECTION_FAIL:
                            status = SldpPlayer.Status.CONN_FAIL;
                            break;
                        default:
                            status = SldpPlayer.Status.UNKNOWN_FAIL;
                    }
                    // close() calls srtClose before the connection is unregistered and its
                    // listener removed.
                    close(status);
                    sender.unregister(connectionId_);
                    sender.removeListener(connectionId_);
                }
            }
        };

        mSenderThread.start();
    }

    private enum SRT_STATE {
        ACTIVE,
        CLOSED
    }

    /**
     * Carries no data and only moves control to the finally block, where errorCode decides the
     * status.
     */
    private static class SrtError extends Exception {

    }
}
