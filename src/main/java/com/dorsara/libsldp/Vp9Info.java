/*
 * Parses the start of a VP9 uncompressed frame header with a BitStreamReader and returns the frame
 * and render sizes only for a keyframe. It returns null if the frame marker, show_existing_frame,
 * frame type or sync bytes don't match, and also if the reader throws while reading. Bits are read
 * in header order, so each optional skip depends on profile and color_space.
 */
package com.dorsara.libsldp;

class Vp9Info {
    int render_width = 0;
    int render_height = 0;
    int frame_width = 0;
    int frame_height = 0;

    static Vp9Info getVp9Info(final byte[] uncompressedHeader, int offset) {
        try {
            BitStreamReader bs = new BitStreamReader(uncompressedHeader, offset);

            int frame_marker = bs.read_uv(2);

            if (frame_marker != 2)
                return null;

            // The low profile bit is read first; for example, bits 1 then 0 give profile 1.
            int profile = bs.read_1_bit();
            profile |= bs.read_1_bit() << 1;

            if (profile == 3) {
                bs.skip(1); // reserved_zero
            }

            int show_existing_frame = bs.read_1_bit();
            if (show_existing_frame != 0)
                return null;

            int frame_type = bs.read_1_bit();

            bs.skip(2); // show_frame error_resilient_mode

            if (frame_type != 0)
                return null;

            // Each of the three bytes must match in order, or the header is rejected.
            int sync_code[] = {0x49, 0x83, 0x42};
            for (int i = 0; i < sync_code.length; i++) {
                int read_sync_code = bs.read_u8();
                if (sync_code[i] != read_sync_code) {
                    return null;
                }
            }

            if (profile >= 2) {
                bs.skip(1); // bit_depth
            }

            // The bits skipped next depend on both color_space and profile, so the width field
            // lines up only when these branches follow the header order.
            int color_space = bs.read_uv(3);
            if (color_space != 7) {
                bs.skip(1); // color_range
                if (profile == 1 || profile == 3) {
                    bs.skip(3); // ss_x ss_y reserved_zero
                }
            } else {
                if (profile == 1 || profile == 3) {
                    bs.skip(1); // reserved_zero
                }
            }

            Vp9Info vp9Info = new Vp9Info();
            // Two reads are combined as high and low byte plus one; for example, reads of 7 and
            // 127 give (7<<8|127)+1 = 1920.
            vp9Info.frame_width = vp9Info.render_width = (bs.read_u8() << 8 | bs.read_u8()) + 1;
            vp9Info.frame_height = vp9Info.render_height = (bs.read_u8() << 8 | bs.read_u8()) + 1;

            // The render size defaults to the frame size and is overwritten only when this flag is
            // set.
            int render_and_frame_size_different = bs.read_1_bit();
            if (render_and_frame_size_different != 0) {
                vp9Info.render_width = (bs.read_u8() << 8 | bs.read_u8()) + 1;
                vp9Info.render_height = (bs.read_u8() << 8 | bs.read_u8()) + 1;
            }

            return vp9Info;
        } catch (BitStreamReader.BitStreamReaderException e) {
            return null;
        }
    }
}
