/*
 * Parses an H.265 sequence parameter set NAL unit into its cropped picture width and height, and
 * logs a codec string built from the profile, tier and level fields on the way. getSpsInfo checks
 * the two-byte NAL header. It then either reads the payload in place or copies it and converts it
 * through H264SpsInfo helpers before calling h265_seq_parameter_set_rbsp. That method must run
 * profile_tier_level first, because the resolution fields follow it in the bitstream. Any
 * BitStreamReaderException ends as a null result.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.nio.ByteBuffer;

class H265SpsInfo {

    private static final String TAG = "H265SpsInfo";

    int width = 0;
    int height = 0;

    /**
     * Reverses bit order: each pass shifts out left and appends the lowest bit of u32, so bit 0
     * ends as bit 31; 0x00000001 becomes 0x80000000.
     */
    static int flip_uint32_t(int u32) {
        int out = 0;
        for (int i = 0; i < 32; i++) {
            out <<= 1;
            out |= u32 & 1;
            u32 >>= 1;
        }
        return out;
    }

    static H265SpsInfo getSpsInfo(byte[] bsp, int bSize) {
        return getSpsInfo(bsp, bSize, 0);
    }

    static H265SpsInfo getSpsInfo(byte[] bsp, int bSize, int startPosition) {
        try {
            BitStreamReader rbsp = new BitStreamReader(bsp, bSize);
            if (startPosition > 0) {
                // startPosition counts bytes while skip counts bits.
                rbsp.skip(startPosition * 8);
            }
            int nal_unit_header_byte0 = rbsp.read_u8();
            int nal_unit_header_byte1 = rbsp.read_u8();
            if ((nal_unit_header_byte1 & 0x7) == 0) {
                // 0 - invalid
                return null;
            }
            // Drops the forbidden zero bit and keeps six type bits; a first byte of 0x42 gives
            // (0x42 & 0x7f) >> 1 = 33.
            int nal_unit_type = (nal_unit_header_byte0 & 0x7f) >> 1;
            if (nal_unit_type != 33) { // sps
                return null;
            }
            // The offset and length exclude the two header bytes already consumed by the reader.
            boolean isRbspCompatible = H264SpsInfo.h264_nal_equal_rbsp(
                    bsp,
                    startPosition + 2,
                    bSize - 2 - startPosition);
            if (isRbspCompatible) {
                // nal data is compatible with rbsp
                return h265_seq_parameter_set_rbsp(rbsp);
            }
            // need to convert nal to rbsp
            ByteBuffer buffer = ByteBuffer.allocate(bSize - 2 - startPosition);
            buffer.put(bsp, startPosition + 2, bSize - 2 - startPosition);
            H264SpsInfo.h264_nal_2_rbsp(buffer);
            // The copy holds no header bytes, so the new reader starts directly at the SPS
            // payload, with its length taken from the buffer position after conversion.
            rbsp = new BitStreamReader(buffer.array(), buffer.position());
            return h265_seq_parameter_set_rbsp(rbsp);
        } catch (BitStreamReader.BitStreamReaderException e) {
            return null;
        }
    }

    private static H265SpsInfo h265_seq_parameter_set_rbsp(BitStreamReader f)
            throws BitStreamReader.BitStreamReaderException {
        int seq_parameter_set_id;
        // Of this first byte, the three bits below the top four are the sub-layer count minus one;
        // the lowest bit is left unread.
        int sps_max_sub_layers_minus1 = f.read_u8() >> 1 & 0x7;
        if (!profile_tier_level(f, sps_max_sub_layers_minus1)) {
            return null;
        }
        seq_parameter_set_id = f.read_ue();
        int chroma_format_idc = f.read_ue();
        if (3 == chroma_format_idc) {
            // Read only to keep the bit position aligned for the fields that follow.
            int separate_colour_plane_flag = f.read_1_bit();
        }
        // Crop units per chroma format: 4:2:0 scales both axes by 2, 4:2:2 only width, monochrome
        // and 4:4:4 neither.
        int SubWidthC = (chroma_format_idc == 1 || chroma_format_idc == 2) ? 2 : 1;
        int SubHeightC = (chroma_format_idc == 1) ? 2 : 1;

        int pic_width_in_luma_samples = f.read_ue();
        int pic_height_in_luma_samples = f.read_ue();
        int conformance_window_flag = f.read_1_bit();
        int conf_win_left_offset = 0;
        int conf_win_right_offset = 0;
        int conf_win_top_offset = 0;
        int conf_win_bottom_offset = 0;
        if (0 != conformance_window_flag) {
            conf_win_left_offset = f.read_ue();
            conf_win_right_offset = f.read_ue();
            conf_win_top_offset = f.read_ue();
            conf_win_bottom_offset = f.read_ue();
        }
        H265SpsInfo result = new H265SpsInfo();
        // Offsets are in chroma units, so 1920x1088 4:2:0 with bottom offset 4 yields height 1088
        // - 2 * 4 = 1080.
        result.width = pic_width_in_luma_samples - SubWidthC * (conf_win_left_offset + conf_win_right_offset);
        result.height = pic_height_in_luma_samples - SubHeightC * (conf_win_top_offset + conf_win_bottom_offset);

        return result;
    }

    private static boolean profile_tier_level(
            BitStreamReader f,
            int sps_max_sub_layers_minus1)
            throws BitStreamReader.BitStreamReaderException {

        int next_byte = f.read_u8();
        int general_profile_space = next_byte >> 6;
        int general_tier_flag = next_byte >> 5 & 1;
        int general_profile_idc = next_byte & 0x1f;
        int general_profile_compatibility_flag = f.read_u32be();
        next_byte = f.read_u8();
        int general_progressive_source_flag = next_byte >> 7;
        int general_interlaced_source_flag = next_byte >> 6 & 1;
        int general_non_packed_constraint_flag = next_byte >> 5 & 1;
        int general_frame_only_constraint_flag = next_byte >> 4 & 1;
        // Collects 44 bits: the low four of this byte, eight more, then 32 after the shift.
        long general_constraint_bits = (next_byte & 0x0F) << 8 | f.read_u8();
        general_constraint_bits = (general_constraint_bits << 32) | f.read_u32be();
        int general_level_idc = f.read_u8();

        // The string takes the form hvc1, optional profile space letter, profile idc, reversed
        // compatibility flags in hex, tier letter with level, then constraint bytes.
        String videoCodecStr = (general_profile_space != 0) ? "hvc1." + (char)(general_profile_space - 1 + 'A') : "hvc1.";
        videoCodecStr += general_profile_idc + ".";
        videoCodecStr += String.format("%X.", flip_uint32_t(general_profile_compatibility_flag));
        videoCodecStr += (general_tier_flag != 0) ? "H" : "L";
        videoCodecStr += general_level_idc + ".";
        // The first constraint byte joins the four source flags with the top four of the 44 bits
        // (shift by 40).
        videoCodecStr += String.format(
                "%02X",
                (int) (
                        (general_progressive_source_flag << 7) |
                                (general_interlaced_source_flag << 6) |
                                (general_non_packed_constraint_flag << 5) |
                                (general_frame_only_constraint_flag << 4)
                                | (general_constraint_bits >> 40)
                )
        );

        // Emits the lower 40 bits a byte at a time from high to low, stopping once everything
        // below is zero, so trailing zero bytes are omitted.
        for (int i = 32; i >= 0; i -= 8) {
            if ((general_constraint_bits & ((1L << (i + 8)) - 1)) == 0) {
                break;
            }
            videoCodecStr += String.format(
                    ".%02X",
                    (byte) ((general_constraint_bits >> i)
                            &
                            0xFF)
            );
        }
        Log.i(TAG, "Video codec:" + videoCodecStr);

        // With a single sub-layer no sub-layer fields follow, so the reader stops here.
        if (sps_max_sub_layers_minus1 == 0) {
            return true;
        }
        int[] sub_layer_profile_present_flag = new int[8];
        int[] sub_layer_level_present_flag = new int[8];
        for (int i = 0; i < sps_max_sub_layers_minus1; i++) {
            sub_layer_profile_present_flag[i] = f.read_1_bit();
            sub_layer_level_present_flag[i] = f.read_1_bit();
        }
        if (sps_max_sub_layers_minus1 > 0) {
            // Pads the flag pairs to eight two-bit slots; a value of 2 reads 4 flag bits and skips
            // 12.
            f.skip((8 - sps_max_sub_layers_minus1) * 2);
        }
        for (int i = 0; i < sps_max_sub_layers_minus1; i++) {
            if (sub_layer_profile_present_flag[i] != 0) {
                // Skips 88 bits of sub-layer profile data and 8 bits of sub-layer level.
                f.skip(88);
            }
            if (sub_layer_level_present_flag[i] != 0) {
                f.skip(8);
            }
        }

        return true;
    }
}
