/*
 * Holds cookie, referer, origin and user agent for a playlist entry. Gson can fill the fields
 * through the empty constructor. The getters turn null into "", while toString prints the raw
 * fields, so a missing value shows there as null.
 */
package com.caldetix.pro;

import com.google.gson.annotations.SerializedName;

public class M3U8Settings {

    @SerializedName("cookie")
    public String cookie;

    @SerializedName("referer")
    public String referer;

    @SerializedName("origin")
    public String origin;

    @SerializedName("userAgent")
    public String userAgent;

    // Constructor ว่าง
    public M3U8Settings() {
    }

    // Constructor สำหรับการตั้งค่าด้วยพารามิเตอร์
    public M3U8Settings(String cookie, String referer, String origin, String userAgent) {
        this.cookie = cookie;
        this.referer = referer;
        this.origin = origin;
        this.userAgent = userAgent;
    }

    // Getter และ Setter

    public String getCookie() {
        // Returns "" in place of null, so callers can use the value without a null check; the same
        // holds for the other getters.
        return cookie != null ? cookie : "";
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getReferer() {
        return referer != null ? referer : "";
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public String getOrigin() {
        return origin != null ? origin : "";
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getUserAgent() {
        return userAgent != null ? userAgent : "";
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so a missing value prints as 'null' and not as "".
        return "M3U8Settings{" +
                "cookie='" + cookie + '\'' +
                ", referer='" + referer + '\'' +
                ", origin='" + origin + '\'' +
                ", userAgent='" + userAgent + '\'' +
                '}';
    }
}
