/*
 * Gson model of one playlist item, with each JSON key matching its Java field name.
 * M3U8ToJsonConverter builds these while parsing and writes them out as JSON, and M3U8Utils reads
 * them back. The nested classes hold the EXTINF attributes, the KODIPROP stream settings and the
 * EXTVLCOPT request options.
 */
package com.caldetix.pro;

import com.google.gson.annotations.SerializedName;

public class M3U8Entry {
    @SerializedName("EXTINF")
    public ExtInf EXTINF;

    @SerializedName("url")
    public String url;

    /**
     * parseM3U8 never sets event or SETTINGS, so they stay null unless the JSON being read
     * contains them.
     */
    @SerializedName("event")
    public String event;

    @SerializedName("KODIPROP")
    public KodiProp KODIPROP;

    @SerializedName("EXTVLCOPT")
    public ExtVlcOpt EXTVLCOPT;

    @SerializedName("SETTINGS")
    public M3U8Settings SETTINGS;

    public static class ExtInf {
        /**
         * parseM3U8 stores 0 when the duration token is not a number.
         */
        @SerializedName("duration")
        public float duration;

        @SerializedName("title")
        public String title;

        @SerializedName("tvgId")
        public String tvgId;

        @SerializedName("tvgLogo")
        public String tvgLogo;

        @SerializedName("groupTitle")
        public String groupTitle;
    }

    public static class KodiProp {
        @SerializedName("inputstreamaddon")
        public String inputstreamaddon;

        @SerializedName("manifestType")
        public String manifestType;

        @SerializedName("licenseType")
        public String licenseType;

        @SerializedName("licenseKey")
        public String licenseKey;
    }

    public static class ExtVlcOpt {
        @SerializedName("httpReferrer")
        public String httpReferrer;

        @SerializedName("httpUserAgent")
        public String httpUserAgent;
    }
}
