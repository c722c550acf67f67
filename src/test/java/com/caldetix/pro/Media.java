package com.caldetix.pro;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Small media bodies for the stand-in server's streams. */
final class Media {
    private Media() {}

    /** One second of silent 8 kHz mono 16-bit WAV. */
    static byte[] wav() {
        int samples = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        return b.array();
    }

    /** MPEG-TS whose PAT and PMT declare one ID3 metadata stream, padded with null packets. */
    static byte[] ts() {
        byte[] out = new byte[188 * 10];
        java.util.Arrays.fill(out, (byte) 0xFF);
        section(out, 0, 0x0000, new byte[] {0x00, (byte) 0xB0, 0x0D, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, 0x00, 0x01, (byte) 0xF0, 0x00});
        section(out, 188, 0x1000, new byte[] {0x02, (byte) 0xB0, 0x12, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00, (byte) 0xE1, 0x00,
                (byte) 0xF0, 0x00, 0x15, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00});
        for (int i = 376; i < out.length; i += 188) {
            out[i] = 0x47;
            out[i + 1] = 0x1F;
            out[i + 2] = (byte) 0xFF;
            out[i + 3] = 0x10;
        }
        return out;
    }

    /** One packet carrying a PSI section and its CRC. */
    private static void section(byte[] out, int at, int pid, byte[] section) {
        out[at] = 0x47;
        out[at + 1] = (byte) (0x40 | (pid >> 8));
        out[at + 2] = (byte) pid;
        out[at + 3] = 0x10;
        out[at + 4] = 0x00;
        System.arraycopy(section, 0, out, at + 5, section.length);
        int crc = androidx.media3.common.util.Util.crc32(section, 0, section.length, 0xFFFFFFFF);
        ByteBuffer.wrap(out, at + 5 + section.length, 4).putInt(crc);
    }

    /** The payload behind a minimal PNG (signature, IHDR, IEND), as wrapped segments arrive. */
    static byte[] pngWrapped(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        out.writeBytes(new byte[] {0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0, 0, 0, 0});
        out.writeBytes(new byte[] {0, 0, 0, 0, 'I', 'E', 'N', 'D', 0, 0, 0, 0});
        out.writeBytes(payload);
        return out.toByteArray();
    }
}
