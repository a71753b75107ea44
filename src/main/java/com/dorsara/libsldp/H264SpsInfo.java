package com.dorsara.libsldp;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Reads the picture size from an H.264 sequence parameter set NAL unit (starting with its NAL
 * header byte, without start code). Also holds the NAL to RBSP helpers that H265SpsInfo shares.
 */
class H264SpsInfo {

    int width = 0;
    int height = 0;

    /**
     * True when the range holds no emulation prevention sequence 00 00 03, so the NAL payload can
     * be read as RBSP directly.
     */
    static boolean h264_nal_equal_rbsp(byte[] bsp, int offset, int size) {
        int end = Math.min(bsp.length, offset + size);
        for (int i = offset; i + 2 < end; i++) {
            if (bsp[i] == 0 && bsp[i + 1] == 0 && bsp[i + 2] == 3) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts the bytes from index 0 up to the buffer's position from NAL to RBSP in place: the
     * 03 of each 00 00 03 sequence is removed. The position is then the new length.
     */
    static void h264_nal_2_rbsp(ByteBuffer buffer) {
        final byte[] data = buffer.array();
        final int size = buffer.position();
        int out = 0;
        int zeros = 0;
        for (int in = 0; in < size; in++) {
            byte b = data[in];
            if (zeros >= 2 && b == 3) {
                // emulation prevention byte
                zeros = 0;
                continue;
            }
            data[out++] = b;
            zeros = (b == 0) ? zeros + 1 : 0;
        }
        ((Buffer) buffer).position(out);
    }

    static H264SpsInfo getSpsInfo(byte[] bsp, int bSize) {
        try {
            if (bSize < 1 || (bsp[0] & 0x1f) != 7) { // sps
                return null;
            }
            ByteBuffer buffer = ByteBuffer.allocate(bSize - 1);
            buffer.put(bsp, 1, bSize - 1);
            h264_nal_2_rbsp(buffer);
            return h264_seq_parameter_set_rbsp(new BitStreamReader(buffer.array(), buffer.position()));
        } catch (BitStreamReader.BitStreamReaderException e) {
            return null;
        }
    }

    private static void skip_scaling_list(BitStreamReader f, int size)
            throws BitStreamReader.BitStreamReaderException {
        int lastScale = 8;
        int nextScale = 8;
        for (int j = 0; j < size; j++) {
            if (nextScale != 0) {
                int delta_scale = f.read_se();
                nextScale = (lastScale + delta_scale + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    private static H264SpsInfo h264_seq_parameter_set_rbsp(BitStreamReader f)
            throws BitStreamReader.BitStreamReaderException {
        int profile_idc = f.read_u8();
        f.skip(8); // constraint flags and reserved bits
        f.skip(8); // level_idc
        f.read_ue(); // seq_parameter_set_id

        int chroma_format_idc = 1;
        int separate_colour_plane_flag = 0;
        if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122 || profile_idc == 244
                || profile_idc == 44 || profile_idc == 83 || profile_idc == 86 || profile_idc == 118
                || profile_idc == 128 || profile_idc == 138 || profile_idc == 139
                || profile_idc == 134 || profile_idc == 135) {
            chroma_format_idc = f.read_ue();
            if (chroma_format_idc == 3) {
                separate_colour_plane_flag = f.read_1_bit();
            }
            f.read_ue(); // bit_depth_luma_minus8
            f.read_ue(); // bit_depth_chroma_minus8
            f.skip(1); // qpprime_y_zero_transform_bypass_flag
            int seq_scaling_matrix_present_flag = f.read_1_bit();
            if (seq_scaling_matrix_present_flag != 0) {
                int count = (chroma_format_idc != 3) ? 8 : 12;
                for (int i = 0; i < count; i++) {
                    if (f.read_1_bit() != 0) {
                        skip_scaling_list(f, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        f.read_ue(); // log2_max_frame_num_minus4
        int pic_order_cnt_type = f.read_ue();
        if (pic_order_cnt_type == 0) {
            f.read_ue(); // log2_max_pic_order_cnt_lsb_minus4
        } else if (pic_order_cnt_type == 1) {
            f.skip(1); // delta_pic_order_always_zero_flag
            f.read_se(); // offset_for_non_ref_pic
            f.read_se(); // offset_for_top_to_bottom_field
            int num_ref_frames_in_pic_order_cnt_cycle = f.read_ue();
            for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                f.read_se();
            }
        }
        f.read_ue(); // max_num_ref_frames
        f.skip(1); // gaps_in_frame_num_value_allowed_flag
        int pic_width_in_mbs_minus1 = f.read_ue();
        int pic_height_in_map_units_minus1 = f.read_ue();
        int frame_mbs_only_flag = f.read_1_bit();
        if (frame_mbs_only_flag == 0) {
            f.skip(1); // mb_adaptive_frame_field_flag
        }
        f.skip(1); // direct_8x8_inference_flag
        int frame_crop_left_offset = 0;
        int frame_crop_right_offset = 0;
        int frame_crop_top_offset = 0;
        int frame_crop_bottom_offset = 0;
        if (f.read_1_bit() != 0) { // frame_cropping_flag
            frame_crop_left_offset = f.read_ue();
            frame_crop_right_offset = f.read_ue();
            frame_crop_top_offset = f.read_ue();
            frame_crop_bottom_offset = f.read_ue();
        }

        // Crop offsets count in chroma units; e.g. 4:2:0 progressive with 68 map units (1088
        // lines) and a bottom offset of 4 gives 1088 - 2*4 = 1080.
        final int chromaArrayType = (separate_colour_plane_flag == 0) ? chroma_format_idc : 0;
        final int cropUnitX;
        final int cropUnitY;
        if (chromaArrayType == 0) {
            cropUnitX = 1;
            cropUnitY = 2 - frame_mbs_only_flag;
        } else {
            int subWidthC = (chroma_format_idc == 1 || chroma_format_idc == 2) ? 2 : 1;
            int subHeightC = (chroma_format_idc == 1) ? 2 : 1;
            cropUnitX = subWidthC;
            cropUnitY = subHeightC * (2 - frame_mbs_only_flag);
        }

        H264SpsInfo result = new H264SpsInfo();
        result.width = (pic_width_in_mbs_minus1 + 1) * 16
                - cropUnitX * (frame_crop_left_offset + frame_crop_right_offset);
        result.height = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16
                - cropUnitY * (frame_crop_top_offset + frame_crop_bottom_offset);
        return result;
    }
}
