package com.caldetix.pro;

import android.net.Uri;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Restores HLS keys that are delivered as obfuscated base64 data: URIs.
 */
public final class HlsKeyDecryptor {

    private static final int FNV_OFFSET_BASIS = 0x811C9DC5;
    private static final int FNV_PRIME = 0x01000193;
    private static final byte[] INTERNAL_KEY = "INTERNAL_KEY_PLACEHOLDER_32BYTES".getBytes(StandardCharsets.US_ASCII);

    private HlsKeyDecryptor() {
    }

    public static byte[] tryDecryptDataUri(String uri) throws IOException {
        if (uri == null || !uri.regionMatches(true, 0, "data:", 0, 5)) {
            return null;
        }

        int commaIndex = uri.indexOf(',');
        if (commaIndex < 0 || commaIndex >= uri.length() - 1) {
            return null;
        }

        String metadata = uri.substring(0, commaIndex).toLowerCase(Locale.US);
        if (!metadata.contains(";base64")) {
            return null;
        }

        String outerEncoded = Uri.decode(uri.substring(commaIndex + 1)).trim();
        byte[] outerPayload;
        try {
            outerPayload = Base64.decode(outerEncoded, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid outer HLS key Base64", error);
        }

        String outerText = new String(outerPayload, StandardCharsets.UTF_8).trim();
        if (!outerText.startsWith("ENC:")) {
            return null;
        }

        String innerEncoded = outerText.substring(4).trim();
        byte[] encryptedBlob;
        try {
            encryptedBlob = Base64.decode(innerEncoded, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new IOException("Invalid inner HLS key Base64", error);
        }

        return decryptBlob(encryptedBlob);
    }

    public static byte[] decryptBlob(byte[] encryptedBlob) throws IOException {
        if (encryptedBlob == null) {
            throw new IOException("Encrypted HLS key blob is null");
        }

        // 16 dynamic header bytes + 16 encrypted key bytes.
        if (encryptedBlob.length != 32) {
            throw new IOException("Invalid encrypted HLS key blob length: " + encryptedBlob.length + " bytes");
        }

        int[] state = new int[32];
        int hash = FNV_OFFSET_BASIS;

        // Mix the internal secret with a small irregular feedback rule.
        for (int i = 0; i < INTERNAL_KEY.length; i++) {
            hash = (hash ^ (INTERNAL_KEY[i] & 0xFF)) * FNV_PRIME;
            state[i] = (state[i] ^ hash) & 0xFF;
            int target = (i + 1) & 31;
            state[target] = (state[target] ^ ((hash >>> 8) & 0xFF)) & 0xFF;
        }

        // Include the dynamic header in the keystream seed.
        for (int i = 0; i < 16; i++) {
            hash = (hash ^ (encryptedBlob[i] & 0xFF)) * FNV_PRIME;
            state[i] = (state[i] ^ (hash & 0xFF)) & 0xFF;
            state[(i + 3) & 31] = (state[(i + 3) & 31] ^ ((hash >>> 16) & 0xFF)) & 0xFF;
        }

        int[] keyStream = new int[16];
        int previous = state[0];
        int counter = 0;

        // Derive the keystream, chaining each byte into the next one.
        for (int i = 0; i < 16; i++) {
            keyStream[i] = (((previous ^ counter) & 0xFF) ^ rotateLeft8(state[i & 31], (i % 7) + 1)) & 0xFF;
            previous = (keyStream[i] ^ state[(i + 7) & 31]) & 0xFF;
            counter += 0x6D;
        }

        byte[] output = new byte[16];
        for (int i = 0; i < 16; i++) {
            int encrypted = encryptedBlob[16 + i] & 0xFF;
            encrypted = rotateRight8(encrypted, (i % 7) + 1);
            output[i] = (byte) ((encrypted ^ keyStream[i]) & 0xFF);
        }

        return output;
    }

    private static int rotateLeft8(int value, int bits) {
        int shift = bits & 7;
        value &= 0xFF;
        if (shift == 0) {
            return value;
        }
        return ((value << shift) | (value >>> (8 - shift))) & 0xFF;
    }

    private static int rotateRight8(int value, int bits) {
        int shift = bits & 7;
        value &= 0xFF;
        if (shift == 0) {
            return value;
        }
        return ((value >>> shift) | (value << (8 - shift))) & 0xFF;
    }
}
