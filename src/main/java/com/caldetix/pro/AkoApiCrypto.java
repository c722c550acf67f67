package com.caldetix.pro;

/**
 * Decodes an API response body through {@link AkoV4Codec}.
 */
public final class AkoApiCrypto {
    private AkoApiCrypto() {}

    /**
     * Every body goes through the codec with the URL it came from.
     */
    public static String decryptIfNeeded(String url, String body) {
        return AkoV4Codec.body(url, body);
    }
}
