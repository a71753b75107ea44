/*
 * Turns the payloads of RTMP audio, video and AMF0 data messages on one message stream into frames
 * and metadata for the owning RtmpConnection. The connection's audioStream and videoStream buffers
 * are shared state: onMetaData creates them when its fields show a codec or a frame size.
 * Otherwise the first audio message, or the first parsable video sequence header, creates them,
 * and each creation is followed by onStreamInfoReceived. Every processing method takes the payload
 * length from the buffer's position() and reads with absolute get(), so callers must leave
 * position at the end of the written bytes. The first audio format and video codec seen are locked
 * in, and AAC or AVC/HEVC data is accepted only after its sequence header.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RtmpMessageStream {
    private static final String TAG = "RtmpMessageStream";

    // Sound format
    static final byte MP3   = 2;
    /**
     * Values of the upper four bits of the first byte of an FLV/RTMP audio tag; only MP3 and AAC
     * are accepted below.
     */
    static final byte PCMA  = 7;
    static final byte PCMU  = 8;
    static final byte AAC   = 10;
    static final byte SPEEX = 11;

    /**
     * Second byte of an AAC audio payload: the decoder config or a raw frame.
     */
    static final byte AAC_SEQUENCE_HEADER = 0;
    static final byte AAC_RAW = 1;

    // Video frametype
    static final byte KEY_FRAME                     = 1;
    /**
     * Values of the upper four bits of the first video payload byte.
     */
    static final byte INTER_FRAME                   = 2;
    static final byte DISPOSABLE_INTER_FRAME        = 3;    // h.263 only
    static final byte GENERATED_KEY_FRAME           = 4;    // reserved for server use only
    static final byte VIDEO_INFO_COMMAND_FRAME      = 5;

    // Video codec
    static final byte SORENSON_H263             = 2;
    /**
     * Values of the lower four bits of the first video payload byte; only AVC and HEVC are
     * accepted below.
     */
    static final byte SCREEN_VIDEO              = 3;
    static final byte ON2VP6                    = 4;
    static final byte ON2VP6_WITH_ALPHA_CHANNEL = 5;
    static final byte SCREEN_VIDEO_VERSION_2    = 6;
    static final byte AVC                       = 7;
    static final byte HEVC                      = 12;

    // Video avc packet type
    static final byte AVC_SEQUENCE_HEADER   = 0;
    /**
     * Second video payload byte; these values are also used for HEVC payloads.
     */
    static final byte AVC_NALU              = 1;
    static final byte AVC_END_OF_SEQUENCE   = 2;

    /**
     * Connection whose audioStream and videoStream fields this class creates and writes frames
     * into.
     */
    RtmpConnection receiver_;

    private int msg_id_;

    // audio section
    private int sound_format_;
    /**
     * Set by the first AAC sequence header and never cleared, so later headers only replace the
     * extradata.
     */
    private boolean aac_initialized_;
    // video section
    private int video_format_;
    /**
     * Set only when a sequence header was stored into an existing videoStream; NALUs are dropped
     * until then.
     */
    private boolean avc_descriptor_initied_;

    RtmpMessageStream(RtmpConnection receiver, int msg_id) {
        receiver_ = receiver;
        msg_id_ = msg_id;

        video_format_ = -1;
        avc_descriptor_initied_ = false;
        sound_format_ = -1;
        aac_initialized_ = false;
    }

    /**
     * Replaces receiver_.audioStream; callers check for null first so an existing buffer is not
     * discarded. Timescale 1000 matches RTMP millisecond timestamps, and audio uses stream id 2
     * while video uses 1.
     */
    private void initAudioStream() {
        receiver_.audioStream = StreamBuffer.createAudioBuffer();
        receiver_.audioStream.setTimescale(1000);
        receiver_.audioStream.setConnectionId(receiver_.connectionId_);
        receiver_.audioStream.setStreamId(2);
        receiver_.audioStream.setState(StreamBuffer.STATE.PLAY);
        receiver_.audioStream.setStream(receiver_.app_ + '/' + receiver_.stream_);
    }

    /**
     * Width and height can be -1 when onMetaData named a video codec but gave no dimensions.
     */
    private void initVideoStream(int width, int height) {
        receiver_.videoStream = StreamBuffer.createVideoBuffer();
        receiver_.videoStream.setTimescale(1000);
        receiver_.videoStream.setConnectionId(receiver_.connectionId_);
        receiver_.videoStream.setStreamId(1);
        receiver_.videoStream.setSize(new SldpPlayer.Size(width, height));
        receiver_.videoStream.setState(StreamBuffer.STATE.PLAY);
        receiver_.videoStream.setStream(receiver_.app_ + '/' + receiver_.stream_);
    }

    /**
     * Returns false when a message is rejected (too short, unsupported or changed format, AAC data
     * before its header) and true when it was consumed.
     */
    boolean processAudioMessage(ByteBuffer msg_buffer, int ts) {
        if (msg_buffer.position() < 1) {
            Log.e(TAG, String.format("[AM] wrong message size %d", msg_buffer.position()));
            return false;
        }

        // save sound format on first audio message
        int fmt = (msg_buffer.get(0) & 0xF0) >> 4;

        // For example a first byte of 0xAF gives (0xA0 >> 4) = 10, i.e. AAC; 0x2F gives 2, MP3.
        if (fmt != MP3 && fmt != AAC) {
            Log.e(TAG, String.format("[AM] format not supported %d", fmt));
            return false;
        }

        // No notification is sent here if onMetaData already created the audio stream, since that
        // path notified already.
        if (sound_format_ == -1) {
            if (receiver_.audioStream == null) {
                initAudioStream();
                Log.w(TAG, "Rtmp audio message found, but onMetaData has no \"audiocodecid\" field.");
                receiver_.onStreamInfoReceived();
            }
            sound_format_ = fmt;
        }

        // Once MP3 is locked in, a later AAC message returns false and the reverse also holds.
        if (fmt != sound_format_) {
            Log.e(TAG, String.format("[AM] sound format changed %d->%d", sound_format_, fmt));
            return false;
        }

        if (fmt == AAC) {
            // AAC messages need the packet-type byte at index 1.
            if (msg_buffer.position() < 2) {
                Log.e(TAG, String.format("[AM] wrong message size %d", msg_buffer.position()));
                return false;
            }

            byte pkt_type = msg_buffer.get(1);
            // Raw AAC frames arriving before any sequence header are rejected rather than
            // buffered.
            if (!aac_initialized_ && pkt_type != AAC_SEQUENCE_HEADER) {
                Log.e(TAG, "[AM] aac data MUST follow aac sequence header");
                return false;
            }

            if (pkt_type == AAC_SEQUENCE_HEADER) {
                // Requires at least two bytes of decoder config after the two header bytes.
                if (msg_buffer.position() < 4) {
                    Log.e(TAG, String.format("[AM] wrong message size %d", msg_buffer.position()));
                    return false;
                }
                aac_initialized_ = true;

                // Copies bytes 2 up to position-1; a 4-byte message yields a 2-byte config.
                byte[] sh_data = new byte[msg_buffer.position()-2];
                for (int i=2, j=0; i<msg_buffer.position(); i++, j++)
                    sh_data[j] = msg_buffer.get(i);

                receiver_.audioStream.setExtradata("audio/mp4a-latm", sh_data);
                return true;
            }

            // Raw AAC frame data starts after the format byte and packet-type byte; composition
            // offset is passed as 0.
            byte[] audio_data = new byte[msg_buffer.position()-2];
            for (int i=2, j=0; i<msg_buffer.position(); i++, j++)
                audio_data[j] = msg_buffer.get(i);
            receiver_.audioStream.writeAacFrame(ts, 0, audio_data);
        }
        else if (fmt == MP3) {
            // MP3 payload follows the single header byte
            byte[] audio_data = new byte[msg_buffer.position()-1];
            for (int i=1, j=0; i<msg_buffer.position(); i++, j++)
                audio_data[j] = msg_buffer.get(i);
            // MP3 frames carry no composition offset, so 0 is passed.
            receiver_.audioStream.writeMp3Frame(ts, 0, audio_data);
        }

        return true;
    }

    // Stores the AMF0 value at pos into _obj and returns its encoded size (0 for unknown types, -1 on error)
    @SuppressWarnings("SpellCheckingInspection")
    private static int putMeta(Object _obj, String _name, ByteBuffer buffer, int pos) throws RtmpHelper.RtmpHelperException,
            JSONException {
        // Sizes include the leading type marker: number = 1 + 8 bytes, boolean = 1 + 1, string = 1
        // + 2-byte length + characters.
        int data_size = 0;

        int obj_type = RtmpHelper.rtmp_read_object_type(buffer, pos);
        // Types not listed leave data_size at 0, which recursive callers treat as failure.
        switch (obj_type) {
            case RtmpHelper.AMF0_NUMBER:
                data_size = 9;
                if (_obj instanceof JSONObject)
                    ((JSONObject)_obj).put(_name, RtmpHelper.rtmp_read_number(buffer, pos));
                else if (_obj instanceof JSONArray)
                    ((JSONArray)_obj).put(RtmpHelper.rtmp_read_number(buffer, pos));
                break;
            case RtmpHelper.AMF0_BOOLEAN:
                data_size = 2;
                if (_obj instanceof JSONObject)
                    ((JSONObject)_obj).put(_name, RtmpHelper.rtmp_read_bool(buffer, pos));
                else if (_obj instanceof JSONArray)
                    ((JSONArray)_obj).put(RtmpHelper.rtmp_read_bool(buffer, pos));
                break;
            case RtmpHelper.AMF0_STRING:
                String str = RtmpHelper.rtmp_read_string(buffer, pos);
                data_size = 3 + str.length();
                if (_obj instanceof JSONObject)
                    ((JSONObject)_obj).put(_name, str);
                else if (_obj instanceof JSONArray)
                    ((JSONArray)_obj).put(str);
                break;
            // The object marker counts 1 byte; an ECMA array adds a 4-byte count that must be
            // positive, so an empty ECMA array gives -1. Each field name has a 2-byte length
            // prefix, hence length+2. For {a: true}: 1 + 3 + 2 + 3 = 9.
            case RtmpHelper.AMF0_OBJECT:
            case RtmpHelper.AMF0_ECMA_ARRAY:
                data_size = 1;
                pos++;
                if (obj_type == RtmpHelper.AMF0_ECMA_ARRAY) {
                    if (RtmpHelper.rtmp_read_array_len(buffer, pos) <= 0)
                        return -1;
                    data_size += 4;
                    pos += 4;
                }

                JSONObject nested_obj = new JSONObject();
                String field_name = null;
                while ((field_name = RtmpHelper.rtmp_get_field_name(buffer, pos)) != null) {
                    int inc = field_name.length()+2;
                    data_size += inc;
                    pos += inc;

                    // A nested value that fails or has an unknown type makes the whole enclosing
                    // object fail with -1.
                    int next_inc = putMeta(nested_obj, field_name, buffer, pos);
                    if (next_inc <= 0)
                        return -1;
                    data_size += next_inc;
                    pos += next_inc;
                }
                // object end marker
                data_size += 3;
                if (_obj instanceof JSONObject)
                    ((JSONObject)_obj).put(_name, nested_obj);
                else if (_obj instanceof JSONArray)
                    ((JSONArray)_obj).put(nested_obj);

                break;
            case RtmpHelper.AMF0_STRICT_ARRAY:
            {
                // The 4-byte element count follows the marker byte, giving the 5-byte header; a
                // zero count gives -1. Elements have no names, so null is passed and they are
                // appended in order.
                int arr_len = RtmpHelper.rtmp_read_array_len(buffer, pos + 1);
                if (arr_len <= 0)
                    return -1;
                data_size = 5;
                pos += 5;

                JSONArray json_array = new JSONArray();
                for(int i=0; i<arr_len; i++) {
                    int inc = putMeta(json_array, null, buffer, pos);
                    if (inc <= 0)
                        return -1;
                    data_size += inc;
                    pos += inc;
                }
                if (_obj instanceof JSONObject)
                    ((JSONObject)_obj).put(_name, json_array);
                else if (_obj instanceof JSONArray)
                    ((JSONArray)_obj).put(json_array);
            }
                break;
        }

        return data_size;
    }

    @SuppressWarnings("SpellCheckingInspection")
    boolean processDataMessageAMF0(ByteBuffer msg_buffer) {
        try {
            int pos = 0;
            String str = RtmpHelper.rtmp_read_string(msg_buffer, pos);
            // 3 bytes cover the string marker and the 2-byte length; "@setDataFrame" (13 chars)
            // moves pos to 16.
            pos += str.length() + 3;

            if (str.equalsIgnoreCase("@setDataFrame")) {
                str = RtmpHelper.rtmp_read_string(msg_buffer, pos);
                pos += str.length() + 3;
            }

            // Data messages other than onMetaData are not errors and are ignored.
            if(!str.equalsIgnoreCase("onMetaData")) {
                return true;
            }
            Log.d("TAG","onMetaData");

            JSONObject json_obj = new JSONObject();

            int obj_type = RtmpHelper.rtmp_read_object_type(msg_buffer, pos);
            // ECMA array: marker plus 4-byte count; plain object: marker only. Any other top-level
            // type is rejected.
            if(RtmpHelper.AMF0_ECMA_ARRAY == obj_type) {
                pos += 5;
            } else if(RtmpHelper.AMF0_OBJECT == obj_type) {
                pos += 1;
            } else {
                return false;
            }

            boolean has_vcodec = false;
            boolean has_acodec = false;
            int width = -1, height = -1;

            while((str=RtmpHelper.rtmp_get_field_name(msg_buffer, pos)) != null) {
                pos += 2 + str.length();
                Log.d(TAG, str);

                // The size putMeta returns is not used; pos advances by skip_len computed below
                // instead.
                putMeta(json_obj, str, msg_buffer, pos);

                int skip_len;
                // Width and height are read as AMF0 numbers and skipped as 9 bytes.
                if (str.equalsIgnoreCase("width")) {
                    width = (int)RtmpHelper.rtmp_read_number(msg_buffer, pos);
                    skip_len = 9;
                } else if (str.equalsIgnoreCase("height")) {
                    height = (int)RtmpHelper.rtmp_read_number(msg_buffer, pos);
                    skip_len = 9;
                } else if (str.equalsIgnoreCase("videocodecid")) {
                    obj_type = RtmpHelper.rtmp_read_object_type(msg_buffer, pos);
                    if (obj_type == RtmpHelper.AMF0_NUMBER) {
                        double d = RtmpHelper.rtmp_read_number(msg_buffer, pos);
                        skip_len = 9;
                        // A numeric id counts only for 7 (AVC) or 12 (HEVC); e.g. 2 (Sorenson)
                        // leaves has_vcodec false. A string or other type counts as present
                        // whatever its value.
                        has_vcodec = (AVC == d || HEVC == d);
                    } else {
                        if (obj_type == RtmpHelper.AMF0_STRING)
                            skip_len = 3 + RtmpHelper.rtmp_read_string(msg_buffer, pos).length();
                        else
                            skip_len = RtmpHelper.rtmp_skip_field(msg_buffer, pos, 0, 0);
                        has_vcodec = true;
                    }
                } else if (str.equalsIgnoreCase("audiocodecid")) {
                    obj_type = RtmpHelper.rtmp_read_object_type(msg_buffer, pos);
                    if (obj_type == RtmpHelper.AMF0_NUMBER) {
                        double d = RtmpHelper.rtmp_read_number(msg_buffer, pos);
                        skip_len = 9;
                        // Numeric ids count only for 10 (AAC) or 2 (MP3); non-numeric ids always
                        // count.
                        has_acodec = (AAC == d || MP3 == d);
                    } else {
                        if (obj_type == RtmpHelper.AMF0_STRING)
                            skip_len = 3 + RtmpHelper.rtmp_read_string(msg_buffer, pos).length();
                        else
                            skip_len = RtmpHelper.rtmp_skip_field(msg_buffer, pos, 0, 0);
                        has_acodec = true;
                    }
                } else {
                    skip_len = RtmpHelper.rtmp_skip_field(msg_buffer, pos, 0, 0);
                }

                pos += skip_len;
            }

            // we need to send stream info first
            boolean is_stream_changed = false;
            // Either a usable codec id or both dimensions positive is enough; 1280x720 with no
            // videocodecid still creates the video stream.
            if ((has_vcodec || (width > 0 && height > 0))
                    && (receiver_.videoStream == null)) {
                initVideoStream(width, height);
                is_stream_changed = true;
            }
            if (has_acodec && (receiver_.audioStream == null)) {
                initAudioStream();
                is_stream_changed = true;
            }
            if (is_stream_changed) {
                receiver_.onStreamInfoReceived();
            }

            // The full parsed metadata is forwarded even when no stream buffer was created.
            receiver_.onRtmpMeta(json_obj);

        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return false;
        }
        return true;
    }

    /**
     * Returns false for rejected messages; some ignored messages (command frames, large offsets,
     * frames before a header) still return true.
     */
    boolean processVideoMessage(ByteBuffer msg_buffer, int ts) {
        if (msg_buffer.position() < 1) {
            Log.e(TAG, String.format("[VM] wrong message size %d", msg_buffer.position()));
            return false;
        }

        // frm_type = IFRAME/PFRAME/DFRAME
        // 1 - is keyframe
        int frm_type = (msg_buffer.get(0) & 0xF0) >> 4;

        // video codec - useful info that sometimes is presented without pps/sps
        int cdc_type = msg_buffer.get(0) & 0xF;
        // First byte 0x17 gives frame type 1 (key frame) and codec 7 (AVC); 0x27 gives an AVC
        // inter frame.
        if (cdc_type != AVC && cdc_type != HEVC) {
            Log.e(TAG, String.format("[VM] wrong codec %d", cdc_type));
            return false;
        }

        // save video codec on first video message
        if (video_format_ == -1)
            video_format_ = cdc_type;

        if (video_format_ != cdc_type) {
            Log.e(TAG, String.format("[VM] video codec changed %d->%d", video_format_, cdc_type));
            return false;
        }

        // Command frames carry no packet type, so they are accepted before the length checks.
        if (frm_type == VIDEO_INFO_COMMAND_FRAME) // no video pkt_type information
            return true;

        // now we need at least 2 bytes
        if (msg_buffer.position() < 2) {
            Log.e(TAG, String.format("[VM] wrong message size %d", msg_buffer.position()));
            return false;
        }

        if (video_format_ != AVC && video_format_ != HEVC) {
            Log.e(TAG, String.format("unsupported video format %d", video_format_));
            return false;
        }

        // pkt_type = 0: AVC sequence header, 1: AVC NALU, 2: end of sequence
        byte pkt_type = msg_buffer.get(1);
        // The same packet-type values are used for both AVC and HEVC here.
        if (pkt_type != AVC_SEQUENCE_HEADER &&
                pkt_type != AVC_NALU &&
                pkt_type != AVC_END_OF_SEQUENCE) {
            Log.e(TAG, String.format("[VM] avc packet type not supported %d", pkt_type));
            return false;
        }

        // now we need at least 5 bytes
        if (msg_buffer.position() < 5) {
            // Bytes 2-4 hold the composition time offset, so five header bytes are needed.
            Log.e(TAG, String.format("[VM] wrong message size %d", msg_buffer.position()));
            return false;
        }

        // composition time offset, 24 bits
        int offset = ((msg_buffer.get(2) & 0xFF) << 16) +
                ((msg_buffer.get(3) & 0xFF) << 8) +
                (msg_buffer.get(4) & 0xFF);
        // Offsets with the top bit of the 24-bit field set are not written; the message still
        // counts as handled. Bytes 00 00 28 give 40 ms, which passes.
        if (offset >= 0x800000) {
            Log.w(TAG, String.format("Exceed offset (%d)", offset));
            return true;
        }

        // if we received video frame before meta it means we have no pps/sps
        if (!avc_descriptor_initied_ && pkt_type != AVC_SEQUENCE_HEADER) {
            // Returns true, so the caller sees no error while NALUs before the sequence header are
            // dropped.
            Log.e(TAG, "[VM] we need to have AVC SEQUENCE HEADER first");
            return true;
        }

        // The decoder config is everything after the 5-byte video header.
        if (pkt_type == AVC_SEQUENCE_HEADER) {
            // extract avcc from msg_buffer
            byte[] avcc = new byte[msg_buffer.position()-5];
            for (int i=5, h=0; i<msg_buffer.position(); i++, h++)
                avcc[h] = msg_buffer.get(i);

            String mime = (video_format_ == HEVC) ? "video/hevc" : "video/avc";
            // Without metadata, the frame size comes from the sequence header. If the header
            // cannot be parsed, the stream stays null, the extradata is not stored and frames
            // still wait for a sequence header.
            if (receiver_.videoStream == null) {
                // take the video size from the sequence header
                CodecData codec_data = CodecData.parseSeqHeader(mime, avcc);
                if (codec_data != null) {
                    initVideoStream(codec_data.getWidth(), codec_data.getHeight());
                    Log.w(TAG, "Rtmp video message found, but onMetaData has no \"videocodecid\" field.");
                    receiver_.onStreamInfoReceived();
                }
            }

            // Covers a stream created by onMetaData as well as one created just above.
            if (receiver_.videoStream != null) {
                receiver_.videoStream.setExtradata(mime, avcc);
                avc_descriptor_initied_ = true;
            }

        } else if (pkt_type == AVC_NALU) {
            // extract avcc from msg_buffer
            byte[] avcc = new byte[msg_buffer.position()-5];
            // avc_descriptor_initied_ is set only when videoStream was non-null, which this write
            // relies on; frames flagged key only when frame type is 1.
            for (int i=5, h=0; i<msg_buffer.position(); i++, h++)
                avcc[h] = msg_buffer.get(i);
            receiver_.videoStream.writeAvcFrame(ts, offset, avcc, frm_type == KEY_FRAME);
        }

        // End-of-sequence packets pass the checks above and reach here without writing anything.
        return true;
    }

}
