/*
 * Adds the two X-AKO headers to outgoing API calls and turns them into POSTs with an empty form
 * body. Header values come from the package constant and AkoV4Codec.API_PASS. The overloads cover
 * OkHttp header builders, OkHttp request builders and HttpURLConnection. applyIfApi acts only when
 * AkoV4Codec.isAkoApi accepts the URL, and routedRequest maps an old URL through
 * AkoV2EndpointRegistry.route before running that check on the routed result.
 */
package com.caldetix.pro;

import java.net.HttpURLConnection;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Authentication headers for the API v4 endpoints.
 *
 * API requests carry X-AKO-Package and X-AKO-Pass headers and are sent as POST with an empty body.
 */
public final class AkoV3Auth {
    private AkoV3Auth() {}

    public static final String PACKAGE_NAME = "com.caldetix.pro";

    /**
     * Returns the pass constant unchanged; encryptedSecret returns the same value.
     */
    public static String encryptedAuth() {
        return AkoV4Codec.API_PASS;
    }

    public static String encryptedPackage() {
        return PACKAGE_NAME;
    }

    public static String encryptedSecret() {
        return AkoV4Codec.API_PASS;
    }

    /**
     * An alias that gives the same value as encryptedSecret.
     */
    @Deprecated
    public static String encodedSecret() {
        return encryptedSecret();
    }

    public static RequestBody authOnlyPostBody() {
        return new FormBody.Builder().build();
    }

    /**
     * Only sets headers: unlike the Request.Builder overload, it leaves the method and body alone.
     * set replaces any earlier value of each name.
     */
    public static void apply(Headers.Builder headers) {
        if (headers == null) return;
        headers.set("X-AKO-Package", encryptedPackage());
        headers.set("X-AKO-Pass", encryptedAuth());
    }

    public static Request.Builder apply(Request.Builder request) {
        if (request == null) return null;
        // header replaces earlier values of the same name, so applying twice still leaves one
        // copy.
        request.header("X-AKO-Package", encryptedPackage());
        request.header("X-AKO-Pass", encryptedAuth());
        // Any method or body set earlier is replaced by POST with an empty form.
        request.post(authOnlyPostBody());
        return request;
    }

    public static boolean isApiUrl(String url) {
        return AkoV4Codec.isAkoApi(url);
    }

    public static Request.Builder applyIfApi(Request.Builder request, String url) {
        if (request == null) return null;
        if (isApiUrl(url)) apply(request);
        return request;
    }

    public static void applyIfApi(HttpURLConnection connection, String url) {
        if (connection == null || !isApiUrl(url)) return;
        connection.setRequestProperty("X-AKO-Package", encryptedPackage());
        connection.setRequestProperty("X-AKO-Pass", encryptedAuth());
        try {
            // Any exception here is swallowed, leaving the headers set and the method as it was.
            connection.setRequestMethod("POST");
        } catch (Exception ignored) {
        }
    }

    public static Request.Builder routedRequest(String oldApiUrl) {
        // Headers depend on the routed URL, so a URL routed away from the API base gets none.
        String routed = AkoV2EndpointRegistry.route(oldApiUrl);
        Request.Builder b = new Request.Builder().url(routed);
        applyIfApi(b, routed);
        return b;
    }
}
