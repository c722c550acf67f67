package com.caldetix.pro;

/**
 * Decodes an API response body through {@link AkoV4Codec}.
 */
public final class AkoApiCrypto {
    private AkoApiCrypto() {}

    /**
     * Every body goes through the codec, with the path passed along unchanged.
     */
    public static String decryptIfNeeded(String body, String path) {
        return AkoV4Codec.body(body, path);
    }
}
