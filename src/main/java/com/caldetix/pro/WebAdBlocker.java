/*
 * Decides whether web content loaded in an Android WebView should be blocked as advertising, and
 * supplies the pieces a WebView client needs to act on that decision. Host checks use
 * AD_HOST_SUFFIXES, with exact or dot-boundary suffix matching after cleanHost normalizes the
 * host. URL checks use AD_URL_MARKERS, as plain substrings of the lowercased URL. isAdLike
 * combines the two tests, and shouldBlockSubresource and shouldBlockTopNavigation add scheme rules
 * on top of it. emptyResponse gives an empty body to stand in for a blocked request, and
 * cleanupScript returns JavaScript that keeps removing ad-like elements from the loaded page.
 */
package com.caldetix.pro;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Generic in-WebView ad blocking.
 */
public final class WebAdBlocker {

    /**
     * Ad-serving domains matched against a request host by isAdHost. An entry matches the host
     * itself or any subdomain, so "ads.doubleclick.net" matches "doubleclick.net" but
     * "notdoubleclick.net" does not. Entries are compared without being normalized, so each must
     * be lowercase and have no leading dot. The same list is repeated as the adHosts array inside
     * cleanupScript, so both copies must be edited together.
     */
    private static final String[] AD_HOST_SUFFIXES = new String[]{
            "doubleclick.net",
            "googlesyndication.com",
            "googleadservices.com",
            "adservice.google.com",
            "adnxs.com",
            "criteo.com",
            "criteo.net",
            "smartadserver.com",
            "taboola.com",
            "outbrain.com",
            "revcontent.com",
            "mgid.com",
            "bidvertiser.com",
            "adcash.com",
            "adroll.com",
            "popads.net",
            "popcash.net",
            "popunder.net",
            "popunderjs.com",
            "propellerads.com",
            "propellerpops.com",
            "adsterra.com",
            "onclicka.com",
            "hilltopads.net",
            "hilltopads.com",
            "admaven.com",
            "monetag.com",
            "richads.com",
            "evadav.com",
            "pushground.com",
            "rollerads.com",
            "zeropark.com",
            "clickadu.com",
            "clickaine.com",
            "adspyglass.com",
            "trafficjunky.net",
            "trafficstars.com",
            "juicyads.com",
            "exoclick.com",
            "exosrv.com",
            "exdynsrv.com",
            "ero-advertising.com",
            "plugrush.com",
            "adnium.com",
            "adxpansion.com",
            "a-ads.com",
            "artcapturemumble.com",
            "bmmads.com",
            "displayvertising.com",
            "d3mzokty951c5w.cloudfront.net",
            "efyvcvjmtxg.com",
            "bubckfgy.com",
            "wearadmiration.com",
            "hikerfaquirs.com",
            "runative-syndicate.com",
            "df6pt2obl092n.cloudfront.net",
            "eerfumerel.com",
            "greatdexchange.com",
            "ingestsplimsol.qpon",
            "hai8g.com",
            "crn77.com"
    };

    /**
     * Lowercase fragments searched for anywhere in the lowercased full URL, including path, query
     * and fragment, by containsAdMarker. One hit is enough to treat the URL as an ad. Because
     * matching is by plain substring, a broad fragment such as "adunit" also catches query
     * parameters like "?adunit=3" on an ordinary page. Some entries repeat host names from
     * AD_HOST_SUFFIXES so that those names are also caught when they appear outside the host, for
     * example inside a redirect parameter.
     */
    private static final String[] AD_URL_MARKERS = new String[]{
            "/popunder",
            "pop-under",
            "popupads",
            "popup-ad",
            "/interstitial",
            "interstitial-ad",
            "/adserver",
            "adserver/",
            "/adservice",
            "pagead2.",
            "googleads.",
            "googlesyndication",
            "doubleclick",
            "propellerads",
            "adsterra",
            "onclicka",
            "hilltopads",
            "exoclick",
            "trafficjunky",
            "trafficstars",
            "juicyads",
            "clickadu",
            "admaven",
            "monetag",
            "vast.xml",
            "/vast?",
            "?vast=",
            "&vast=",
            "vpaid",
            "ima3.js",
            "ima-sdk",
            "/prebid",
            "prebid.js",
            "/advertisement/",
            "/advertising/",
            "banner-ad",
            "ad-unit",
            "adunit",
            "/ads/ad.js",
            "/xads.js",
            "/pop_mike.js",
            "/mike.js",
            "/fidel.js",
            "hg-plugin.js?type=mainstream",
            "fngdialog.min.js",
            "oaight.min.js",
            "xngdialog.min.js",
            "kaight.min.js",
            "artcapturemumble.com",
            "bmmads.com",
            "displayvertising.com",
            "/scriptb4.js",
            "/ch_d.js",
            "/bc_o.js",
            "/adblock.js",
            "wearadmiration.com",
            "hikerfaquirs.com",
            "runative-syndicate.com",
            "df6pt2obl092n.cloudfront.net",
            "eerfumerel.com",
            "greatdexchange.com",
            "ingestsplimsol.qpon",
            "hai8g.com",
            "crn77.com"
    };

    /**
     * Only static members exist, so instances are prevented.
     */
    private WebAdBlocker() {}

    /**
     * Blocking is on when any one of the four extras holds a truthy value, so setting one of them
     * is enough. An intent with none of these keys leaves blocking off.
     */
    public static boolean isEnabled(Intent intent) {
        return truthy(intent, "adblock")
                || truthy(intent, "block_ads")
                || truthy(intent, "block_popups")
                || truthy(intent, "strict_web_clean");
    }

    /**
     * Reads one extra as a loose boolean. Any value type is accepted because it is turned into
     * text with String.valueOf, so a Boolean true, an Integer 1 and the String " Yes " all count
     * as true.
     */
    private static boolean truthy(Intent intent, String key) {
        try {
            // A null intent, a missing bundle or an absent key all count as false instead of
            // raising an error.
            if (intent == null || intent.getExtras() == null || !intent.getExtras().containsKey(key)) {
                return false;
            }
            Object value = intent.getExtras().get(key);
            if (value == null) {
                return false;
            }
            // Trimming and lowercasing under Locale.US lets "TRUE", " on " and "Yes" match the
            // fixed lowercase words below, whatever the device locale is.
            String text = String.valueOf(value).trim().toLowerCase(Locale.US);
            // Only these four spellings enable the option. Values such as "0", "false", "enabled"
            // or "2" return false.
            return "1".equals(text) || "true".equals(text) || "yes".equals(text) || "on".equals(text);
        } catch (Throwable ignored) {
            // Any Throwable raised while reading the extras is treated as "not set", so a bad
            // extra never stops the caller from reading the intent.
            return false;
        }
    }

    public static boolean isSameOrSubHost(String left, String right) {
        String a = cleanHost(left);
        String b = cleanHost(right);
        // An empty host, from null, blank or only dots, never matches anything. Without this
        // check, "" would equal "".
        if (a.isEmpty() || b.isEmpty()) return false;
        return a.equals(b) || a.endsWith("." + b) || b.endsWith("." + a);
    }

    /**
     * Checks the cleaned host against the suffix list first, which costs the least. Only if the
     * host does not match is the whole URI string searched for markers. A null URI is never
     * treated as an ad.
     */
    public static boolean isAdLike(Uri uri) {
        if (uri == null) return false;
        String host = cleanHost(uri.getHost());
        if (isAdHost(host)) return true;

        // The full string includes the scheme, host, path, query and fragment, so a marker can
        // match in any of them. The host suffix check, by contrast, only looks at the host.
        String full = uri.toString();
        return containsAdMarker(full);
    }

    /**
     * String overload for callers that only have a URL string. A null or whitespace-only string is
     * never treated as an ad.
     */
    public static boolean isAdLike(String url) {
        if (url == null || url.trim().isEmpty()) return false;
        try {
            return isAdLike(Uri.parse(url));
        } catch (Throwable ignored) {
            // If parsing fails, the raw string is still searched for markers, so the host suffix
            // check is the only part that is lost.
            return containsAdMarker(url);
        }
    }

    /**
     * Decides whether a sub-resource request, such as a script, image or frame, should be answered
     * with emptyResponse. Only http and https URLs can be blocked. data:, blob:, file: and URIs
     * with no scheme always pass, because lower turns a null scheme into "".
     */
    public static boolean shouldBlockSubresource(Uri uri) {
        if (uri == null) return false;
        String scheme = lower(uri.getScheme());
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        if (isAdLike(uri)) return true;
        return false;
    }

    public static boolean shouldBlockTopNavigation(Uri uri, String initialHost, boolean pageCommitted) {
        // A navigation with no URI is blocked, not allowed.
        if (uri == null) return true;
        String scheme = lower(uri.getScheme());
        // These schemes hold local or in-page content, so they are allowed before the http(s) rule
        // below would block them.
        if ("about".equals(scheme) || "data".equals(scheme) || "blob".equals(scheme)) {
            return false;
        }
        // Any scheme other than http or https is blocked. Together with the line above, this means
        // only about, data, blob, http and https can ever pass.
        if (!"http".equals(scheme) && !"https".equals(scheme)) return true;
        if (isAdLike(uri)) return true;
        return false;
    }

    /**
     * Builds a response with a zero-length text/plain body, which a WebView client can return in
     * place of a blocked request. Each call makes a new input stream, which matters because a
     * stream can only be read once, so responses must not be shared.
     */
    public static WebResourceResponse emptyResponse() {
        try {
            byte[] bytes = new byte[0];
            return new WebResourceResponse("text/plain", "UTF-8", new java.io.ByteArrayInputStream(bytes));
        } catch (Throwable ignored) {
            // The fallback also produces an empty UTF-8 body, so callers get an equivalent
            // response on either path.
            return new WebResourceResponse("text/plain", "UTF-8",
                    new java.io.ByteArrayInputStream("".getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Returns a self-contained JavaScript snippet to run in the loaded page; it returns the same
     * text for any argument. On the first run it sets a window flag, defines the cleaner as
     * window.__akoAdClean, and runs it straight away. It then reruns the cleaner on every DOM or
     * attribute change seen by a MutationObserver and every 400 ms. If the script is injected
     * again, it only calls the existing cleaner, so listeners and observers are never added twice.
     * Its host list copies AD_HOST_SUFFIXES, but its URL regex is a separate, wider marker set,
     * for example including preroll and midroll.
     */
    public static String cleanupScript(String url) {
        // Each cleaning pass runs, in order: page-specific fixes, fixed ad selectors and bad
        // src/href, anti-adblock notices, near-transparent full-screen click shields, player
        // isolation, then floating overlays. Isolation marks the largest known player, or the
        // largest video's player ancestor, as root and hides its siblings up to the body through
        // CSS. Overlay overlap is the intersection divided by the smaller area. For example, a
        // 300x40 box inside a 400x225 video gives 12000/12000 = 1.0. Capture-phase click,
        // auxclick, pointerdown and touchstart listeners clean the page first, then cancel taps on
        // bad links or overlay ads.
        return "(function(){try{\n"
                + "  if(window.__akoGenericAdBlockInstalled){\n"
                + "    try{ if(window.__akoAdClean) window.__akoAdClean(); }catch(e){}\n"
                + "    return;\n"
                + "  }\n"
                + "  window.__akoGenericAdBlockInstalled=true;\n\n"
                + "  var adHosts=[\n"
                + "    'doubleclick.net','googlesyndication.com','googleadservices.com','adservice.google.com',\n"
                + "    'adnxs.com','criteo.com','criteo.net','smartadserver.com','taboola.com','outbrain.com',\n"
                + "    'revcontent.com','mgid.com','bidvertiser.com','adcash.com','adroll.com',\n"
                + "    'popads.net','popcash.net','popunder.net','popunderjs.com','propellerads.com','propellerpops.com',\n"
                + "    'adsterra.com','onclicka.com','hilltopads.net','hilltopads.com','admaven.com','monetag.com',\n"
                + "    'richads.com','evadav.com','pushground.com','rollerads.com','zeropark.com','clickadu.com',\n"
                + "    'clickaine.com','adspyglass.com','trafficjunky.net','trafficstars.com','juicyads.com',\n"
                + "    'exoclick.com','exosrv.com','exdynsrv.com','ero-advertising.com','plugrush.com',\n"
                + "    'adnium.com','adxpansion.com','a-ads.com',\n"
                + "    'artcapturemumble.com','bmmads.com','displayvertising.com',\n"
                + "    'd3mzokty951c5w.cloudfront.net','efyvcvjmtxg.com','bubckfgy.com',\n"
                + "    'wearadmiration.com','hikerfaquirs.com','runative-syndicate.com',\n"
                + "    'df6pt2obl092n.cloudfront.net','eerfumerel.com','greatdexchange.com',\n"
                + "    'ingestsplimsol.qpon','hai8g.com','crn77.com'\n"
                + "  ];\n\n"
                + "  function low(v){ return String(v||'').toLowerCase(); }\n"
                + "  function hostOf(u){ try{return new URL(u,location.href).hostname.toLowerCase();}catch(e){return '';} }\n"
                + "  function adHost(h){\n"
                + "    if(!h)return false;\n"
                + "    for(var i=0;i<adHosts.length;i++){\n"
                + "      var a=adHosts[i];\n"
                + "      if(h===a || h.endsWith('.'+a)) return true;\n"
                + "    }\n"
                + "    return false;\n"
                + "  }\n"
                + "  function badUrl(u){\n"
                + "    try{\n"
                + "      var s=low(u),h=hostOf(s);\n"
                + "      if(adHost(h))return true;\n"
                + "      return /(?:popunder|pop-under|popup[-_]?ad|interstitial[-_]?ad|adserver|adservice|pagead2|googleads|googlesyndication|doubleclick|propellerads|adsterra|onclicka|hilltopads|exoclick|trafficjunky|trafficstars|juicyads|clickadu|admaven|monetag|vast(?:\\.xml|[?&=/_-])|vpaid|ima3\\.js|ima-sdk|prebid\\.js|preroll|pre-roll|midroll|mid-roll|postroll|post-roll|banner[-_]?ad|ad[-_]?unit|advertisement|\\/ads\\/ad\\.js|\\/xads\\.js|\\/pop_mike\\.js|\\/mike\\.js|\\/fidel\\.js|hg-plugin\\.js\\?type=mainstream|fngdialog\\.min\\.js|oaight\\.min\\.js|xngdialog\\.min\\.js|kaight\\.min\\.js|artcapturemumble|bmmads|displayvertising)/i.test(s);\n"
                + "    }catch(e){return false;}\n"
                + "  }\n\n"
                + "  function hide(el){\n"
                + "    try{\n"
                + "      if(!el || el===document.documentElement || el===document.body) return;\n"
                + "      el.remove();\n"
                + "    }catch(e){\n"
                + "      try{\n"
                + "        el.style.setProperty('display','none','important');\n"
                + "        el.style.setProperty('visibility','hidden','important');\n"
                + "        el.style.setProperty('pointer-events','none','important');\n"
                + "        el.style.setProperty('opacity','0','important');\n"
                + "      }catch(x){}\n"
                + "    }\n"
                + "  }\n\n"
                + "  function visibleRect(el){\n"
                + "    try{\n"
                + "      if(!el || !el.getBoundingClientRect)return null;\n"
                + "      var r=el.getBoundingClientRect();\n"
                + "      if(r.width<2 || r.height<2)return null;\n"
                + "      var cs=getComputedStyle(el);\n"
                + "      if(cs.display==='none'||cs.visibility==='hidden'||Number(cs.opacity||1)===0)return null;\n"
                + "      return r;\n"
                + "    }catch(e){return null;}\n"
                + "  }\n\n"
                + "  function largestMediaRect(){\n"
                + "    var best=null,bestArea=0;\n"
                + "    try{\n"
                + "      document.querySelectorAll('video,iframe').forEach(function(el){\n"
                + "        var r=visibleRect(el); if(!r)return;\n"
                + "        var area=r.width*r.height;\n"
                + "        if(area>bestArea){bestArea=area;best=r;}\n"
                + "      });\n"
                + "    }catch(e){}\n"
                + "    if(best)return best;\n"
                + "    try{return {left:0,top:0,right:innerWidth,bottom:innerHeight,width:innerWidth,height:innerHeight};}catch(e){return null;}\n"
                + "  }\n\n"
                + "  function overlapRatio(a,b){\n"
                + "    try{\n"
                + "      var l=Math.max(a.left,b.left),t=Math.max(a.top,b.top),rr=Math.min(a.right,b.right),bb=Math.min(a.bottom,b.bottom);\n"
                + "      var w=Math.max(0,rr-l),h=Math.max(0,bb-t),inter=w*h;\n"
                + "      var denom=Math.max(1,Math.min(a.width*a.height,b.width*b.height));\n"
                + "      return inter/denom;\n"
                + "    }catch(e){return 0;}\n"
                + "  }\n\n"
                + "  function insidePlayerUi(el){\n"
                + "    try{\n"
                + "      if(el.matches && el.matches('video,audio'))return true;\n"
                + "      if(el.querySelector && el.querySelector('video'))return true;\n"
                + "      var p=el.closest && el.closest('.jwplayer,.jw-wrapper,.jw-media,.jw-controls,.jw-controlbar,.video-js,.vjs-control-bar,.vjs-controls,.plyr,.plyr__controls,.dplayer,.dplayer-controller,.media-control,.media-controls,[class*=\"player-control\" i],[class*=\"control-bar\" i],[class*=\"controlbar\" i],[class*=\"video-control\" i],[class*=\"playback-control\" i]');\n"
                + "      if(!p)return false;\n"
                + "      // A whole player wrapper may contain the ad overlay as a descendant. Only protect\n"
                + "      // actual control/media elements, not every child of the player wrapper.\n"
                + "      var cls=low(el.className),id=low(el.id),role=low(el.getAttribute&&el.getAttribute('role'));\n"
                + "      return /(?:control|progress|seek|volume|fullscreen|subtitle|caption|quality|settings|playback|spinner|loading)/.test(cls+' '+id+' '+role) || el.matches('button,[role=\"button\"],input[type=\"range\"]');\n"
                + "    }catch(e){return false;}\n"
                + "  }\n\n"
                + "  function adishText(el){\n"
                + "    try{\n"
                + "      var t=low((el.innerText||el.textContent||'').replace(/\\s+/g,' ').trim());\n"
                + "      if(!t)return false;\n"
                + "      return /(?:advertisement|advertising|sponsored|sponsor|click here|continue to|want to play|biggest sale|greatest sales|xxx|adult|dating|hot girls|install now|download now|open now|claim now|special offer|limited offer|casino|bet now|bonus|play now|cancel\\s+continue|turn off adblock|disable adblock|adblocker detected|allow pop-ups|allow popups|upgrade you account|watch videos with no limits)/i.test(t);\n"
                + "    }catch(e){return false;}\n"
                + "  }\n\n"
                + "  function hasExternalPromo(el){\n"
                + "    try{\n"
                + "      var bad=false;\n"
                + "      el.querySelectorAll('a[href],iframe[src],img[src]').forEach(function(x){\n"
                + "        if(bad)return;\n"
                + "        var u=x.getAttribute('href')||x.getAttribute('src')||'';\n"
                + "        if(badUrl(u)){bad=true;return;}\n"
                + "        var h=hostOf(u),cur=hostOf(location.href);\n"
                + "        if(h && cur && h!==cur && !h.endsWith('.'+cur) && !cur.endsWith('.'+h)){\n"
                + "          if(x.tagName==='A' || (x.tagName==='IFRAME' && visibleRect(x))) bad=true;\n"
                + "        }\n"
                + "      });\n"
                + "      return bad;\n"
                + "    }catch(e){return false;}\n"
                + "  }\n\n"
                + "  function looksLikeOverlayAd(el,media){\n"
                + "    try{\n"
                + "      if(!el || (el.getAttribute&&el.getAttribute('data-ako-player-root')==='1') || insidePlayerUi(el))return false;\n"
                + "      if(el.tagName==='VIDEO' || el.tagName==='AUDIO')return false;\n"
                + "      var r=visibleRect(el);if(!r)return false;\n"
                + "      var cs=getComputedStyle(el),pos=low(cs.position);\n"
                + "      if(pos!=='fixed' && pos!=='sticky' && pos!=='absolute')return false;\n"
                + "      var z=parseInt(cs.zIndex,10);if(!isFinite(z))z=0;\n"
                + "      var viewport=Math.max(1,innerWidth*innerHeight),area=r.width*r.height;\n"
                + "      var overlap=media?overlapRatio(r,media):0;\n"
                + "      var dialogish=(el.getAttribute&&((low(el.getAttribute('role'))==='dialog')||(low(el.getAttribute('aria-modal'))==='true')));\n"
                + "      var textAd=adishText(el),external=hasExternalPromo(el);\n"
                + "      var clsid=low((el.id||'')+' '+(el.className||''));\n"
                + "      var namedAd=/(?:^|[-_ ])(?:ad|ads|advert|advertisement|banner|popup|popunder|interstitial|preroll|vast|sponsor)(?:$|[-_ ])/i.test(clsid);\n\n"
                + "      // Strong ad signals: remove regardless of exact geometry if it is floating.\n"
                + "      if(textAd || namedAd || (external && (z>=5 || dialogish))) return true;\n\n"
                + "      // Generic overlay detection: remove floating boxes that visibly cover the video.\n"
                + "      // Keep this conservative enough not to remove ordinary control bars.\n"
                + "      if(media && overlap>=0.18 && area>=viewport*0.025){\n"
                + "        if(dialogish)return true;\n"
                + "        if(pos==='fixed' && z>=10)return true;\n"
                + "        if(z>=500 && area>=viewport*0.04)return true;\n"
                + "      }\n\n"
                + "      // Top/bottom banner overlays over the media area.\n"
                + "      if(media && overlap>0.05 && z>=50 && r.width>=innerWidth*0.45 && r.height>=40 && r.height<=innerHeight*0.45){\n"
                + "        if(!insidePlayerUi(el))return true;\n"
                + "      }\n"
                + "      return false;\n"
                + "    }catch(e){return false;}\n"
                + "  }\n\n"
                + "  function neutralizeFunction(name,fn){\n"
                + "    try{ Object.defineProperty(window,name,{configurable:true,writable:true,value:fn}); }\n"
                + "    catch(e){ try{ window[name]=fn; }catch(x){} }\n"
                + "  }\n\n"
                + "  function removeAntiAdblockMessages(){\n"
                + "    try{\n"
                + "      ['#adbd','#k-ov'].forEach(function(sel){\n"
                + "        document.querySelectorAll(sel).forEach(hide);\n"
                + "      });\n"
                + "      document.querySelectorAll('body *').forEach(function(el){\n"
                + "        var t=low((el.innerText||el.textContent||'').replace(/\\s+/g,' ').trim());\n"
                + "        if(!t)return;\n"
                + "        if(/(?:please turn off adblock|disable adblock|adblocker detected|allow pop-ups|allow popups)/i.test(t)){\n"
                + "          var cs=getComputedStyle(el),p=low(cs.position),z=parseInt(cs.zIndex,10)||0;\n"
                + "          if(p==='fixed'||p==='absolute'||z>=1000||el.id==='adbd'||el.id==='k-ov') hide(el);\n"
                + "        }\n"
                + "      });\n"
                + "    }catch(e){}\n"
                + "  }\n\n"
                + "  function removeTransparentClickShields(){\n"
                + "    try{\n"
                + "      var vw=Math.max(1,innerWidth),vh=Math.max(1,innerHeight),va=vw*vh;\n"
                + "      document.querySelectorAll('body *').forEach(function(el){\n"
                + "        if(!el || insidePlayerUi(el))return;\n"
                + "        var r=visibleRect(el);if(!r)return;\n"
                + "        var cs=getComputedStyle(el),pos=low(cs.position),z=parseInt(cs.zIndex,10)||0;\n"
                + "        var op=parseFloat(cs.opacity);if(!isFinite(op))op=1;\n"
                + "        var area=r.width*r.height;\n"
                + "        var noText=!String(el.innerText||el.textContent||'').trim();\n"
                + "        if((pos==='fixed'||pos==='absolute') && z>=9999 && area>=va*0.72 && op<=0.12 && noText){\n"
                + "          hide(el);\n"
                + "        }\n"
                + "      });\n"
                + "    }catch(e){}\n"
                + "  }\n\n"
                + "  function cleanPlayerSpecificAds(){\n"
                + "    try{\n"
                + "      var h=low(location.hostname),html='';\n"
                + "      try{html=low(document.documentElement?document.documentElement.innerHTML.slice(0,250000):'');}catch(e){}\n\n"
                + "      // XFileSharing-style players: full-screen transparent direct-link click shield.\n"
                + "      if(typeof window.pickDirect==='function' || html.indexOf('pickdirect')!==-1 || html.indexOf('__directlink')!==-1){\n"
                + "        neutralizeFunction('pickDirect',function(){});\n"
                + "        removeTransparentClickShields();\n"
                + "        try{document.querySelectorAll('#adbd,.overdiv').forEach(function(el){\n"
                + "          var t=low(el.innerText||el.textContent||'');\n"
                + "          if(t.indexOf('adblock')!==-1 || t.indexOf('pop')!==-1)hide(el);\n"
                + "        });}catch(e){}\n"
                + "      }\n\n"
                + "      // DoodStream: ad loader + PushOpen + anti-adblock bait.\n"
                + "      if(h.indexOf('dood')!==-1 || html.indexOf('i.doodcdn.io/ads/ad.js')!==-1){\n"
                + "        neutralizeFunction('PushOpen',function(){});\n"
                + "        neutralizeFunction('hab',function(){return false;});\n"
                + "        try{document.querySelectorAll('script[src*=\"wearadmiration\"],script[src*=\"hikerfaquirs\"],script[src*=\"runative-syndicate\"],script[src*=\"df6pt2obl092n\"],script[src*=\"ingestsplimsol\"]').forEach(hide);}catch(e){}\n"
                + "        removeAntiAdblockMessages();\n"
                + "      }\n\n"
                + "      // MDCore / MixDrop-style player: xads and VAST entry point.\n"
                + "      if(html.indexOf('/xads.js')!==-1 || (typeof window.MDCore!=='undefined' && window.MDCore)){\n"
                + "        try{\n"
                + "          if(window.MDCore){ window.MDCore.adTagUrl=''; window.MDCore.blockAB=false; }\n"
                + "        }catch(e){}\n"
                + "        try{document.querySelectorAll('script[src*=\"/xads.js\"],script[src*=\"eerfumerel\"],.title,#k-ov').forEach(hide);}catch(e){}\n"
                + "      }\n\n"
                + "      // ABStream-style page: explicit overlay + pop_mike/Jack popunder engine.\n"
                + "      if(h.indexOf('abstream')!==-1 || html.indexOf('/pop_mike.js')!==-1 || html.indexOf('jack.add(')!==-1){\n"
                + "        try{ window.adbon=0; window.ablk_on=1; window.init_adb=0; }catch(e){}\n"
                + "        neutralizeFunction('runfight',function(){});\n"
                + "        try{\n"
                + "          if(window.Jack){ window.Jack.add=function(){}; window.Jack.config=function(){}; }\n"
                + "        }catch(e){}\n"
                + "        try{document.querySelectorAll('#overlay,#play_limit_box,div.video_ad,div.video_ad_fadein').forEach(hide);}catch(e){}\n"
                + "        removeAntiAdblockMessages();\n"
                + "      }\n\n"
                + "      // SaveFiles and Byse are deliberately left structurally untouched: their\n"
                + "      // visible play controls are required. Generic request/popup filtering still applies.\n"
                + "    }catch(e){}\n"
                + "  }\n\n"
                + "  function cleanKnownAds(){\n"
                + "    var q=[\n"
                + "      '.adsbygoogle','[data-ad-client]','[data-ad-slot]','[aria-label*=\"advert\" i]',\n"
                + "      '[id*=\"popunder\" i]','[class*=\"popunder\" i]','[id*=\"popup-ad\" i]','[class*=\"popup-ad\" i]',\n"
                + "      '[id*=\"advertisement\" i]','[class*=\"advertisement\" i]','[id*=\"adsterra\" i]','[class*=\"adsterra\" i]',\n"
                + "      '[id*=\"exoclick\" i]','[class*=\"exoclick\" i]','[class*=\"vast-ad\" i]','[id*=\"vast-ad\" i]',\n"
                + "      '[id*=\"interstitial\" i]','[class*=\"interstitial\" i]','[id*=\"preroll\" i]','[class*=\"preroll\" i]'\n"
                + "    ];\n"
                + "    q.forEach(function(sel){try{document.querySelectorAll(sel).forEach(hide);}catch(e){}});\n"
                + "    try{\n"
                + "      document.querySelectorAll('iframe[src],script[src],img[src],a[href]').forEach(function(e){\n"
                + "        var u=e.getAttribute('src')||e.getAttribute('href')||'';\n"
                + "        if(badUrl(u))hide(e);\n"
                + "      });\n"
                + "    }catch(e){}\n"
                + "  }\n\n"
                + "  function cleanFloatingOverlays(){\n"
                + "    var media=largestMediaRect();\n"
                + "    try{\n"
                + "      document.querySelectorAll('body *').forEach(function(el){\n"
                + "        if(looksLikeOverlayAd(el,media))hide(el);\n"
                + "      });\n"
                + "    }catch(e){}\n"
                + "  }\n\n"
                + "  function viewportArea(el){\n"
                + "    try{var r=visibleRect(el);return r?r.width*r.height:0;}catch(e){return 0;}\n"
                + "  }\n\n"
                + "  function choosePlayerRoot(){\n"
                + "    try{\n"
                + "      // Known players supplied by the user. Keep the real playback container only.\n"
                + "      var known=['#vplayer.jwplayer','#vplayer','#os_player','#videojs.video-js','#video_player.video-js','.jwplayer','.video-js','.plyr','.dplayer'];\n"
                + "      for(var i=0;i<known.length;i++){\n"
                + "        var nodes=document.querySelectorAll(known[i]),best=null,bestArea=0;\n"
                + "        for(var j=0;j<nodes.length;j++){\n"
                + "          var a=viewportArea(nodes[j]);\n"
                + "          if(a>bestArea){bestArea=a;best=nodes[j];}\n"
                + "        }\n"
                + "        if(best && bestArea>12000)return best;\n"
                + "      }\n\n"
                + "      // SaveFiles pre-play page: keep the poster/play button until its POST navigation.\n"
                + "      var desk=document.querySelector('#desk');\n"
                + "      if(desk && document.querySelector('#vid_play'))return desk;\n\n"
                + "      // Generic future-player fallback: use the largest HTML5 video and a sensible player parent.\n"
                + "      var vids=document.querySelectorAll('video'),v=null,va=0;\n"
                + "      for(var k=0;k<vids.length;k++){\n"
                + "        var aa=viewportArea(vids[k]);if(aa>va){va=aa;v=vids[k];}\n"
                + "      }\n"
                + "      if(v){\n"
                + "        var parent=v.closest&&v.closest('.video-js,.jwplayer,.plyr,.dplayer,[class*=\"video-player\" i],[class*=\"videoplayer\" i],[class*=\"player-wrap\" i],[id*=\"player\" i]');\n"
                + "        return parent||v.parentElement||v;\n"
                + "      }\n"
                + "    }catch(e){}\n"
                + "    return null;\n"
                + "  }\n\n"
                + "  function installIsolationStyle(){\n"
                + "    try{\n"
                + "      if(document.getElementById('__ako_player_isolation_css'))return;\n"
                + "      var st=document.createElement('style');st.id='__ako_player_isolation_css';\n"
                + "      st.textContent='html,body{margin:0!important;padding:0!important;overflow:hidden!important;background:#000!important;}'+\n"
                + "        '[data-ako-hidden-sibling=\"1\"]{visibility:hidden!important;opacity:0!important;pointer-events:none!important;}'+\n"
                + "        '[data-ako-player-root=\"1\"]{visibility:visible!important;opacity:1!important;pointer-events:auto!important;position:fixed!important;inset:0!important;width:100vw!important;height:100vh!important;max-width:none!important;max-height:none!important;margin:0!important;z-index:2147483646!important;background:#000!important;}'+\n"
                + "        '[data-ako-player-root=\"1\"] video,[data-ako-player-root=\"1\"] iframe{max-width:100vw!important;max-height:100vh!important;}';\n"
                + "      (document.head||document.documentElement).appendChild(st);\n"
                + "    }catch(e){}\n"
                + "  }\n\n"
                + "  function isolatePlayer(){\n"
                + "    try{\n"
                + "      var root=choosePlayerRoot();if(!root)return;\n"
                + "      installIsolationStyle();\n\n"
                + "      // Reset old marks first because some hosts replace the player DOM after Play.\n"
                + "      try{document.querySelectorAll('[data-ako-hidden-sibling=\"1\"]').forEach(function(x){x.removeAttribute('data-ako-hidden-sibling');});}catch(e){}\n"
                + "      try{document.querySelectorAll('[data-ako-player-root=\"1\"]').forEach(function(x){if(x!==root)x.removeAttribute('data-ako-player-root');});}catch(e){}\n"
                + "      root.setAttribute('data-ako-player-root','1');\n\n"
                + "      // Hide every sibling along the ancestry path. This is substantially safer than\n"
                + "      // guessing overlay class names and prevents late-injected body-level adult ads.\n"
                + "      var child=root,parent=root.parentElement;\n"
                + "      while(parent && parent!==document.documentElement){\n"
                + "        try{\n"
                + "          Array.prototype.forEach.call(parent.children,function(sib){\n"
                + "            if(sib!==child && sib.tagName!=='SCRIPT' && sib.tagName!=='STYLE' && sib.tagName!=='LINK'){\n"
                + "              sib.setAttribute('data-ako-hidden-sibling','1');\n"
                + "            }\n"
                + "          });\n"
                + "        }catch(e){}\n"
                + "        if(parent===document.body)break;\n"
                + "        child=parent;parent=parent.parentElement;\n"
                + "      }\n\n"
                + "      // Known in-player ad containers that can be injected inside the otherwise-valid root.\n"
                + "      try{\n"
                + "        root.querySelectorAll('#adbd,#overlay,.overdiv,.video_ad,.video_ad_fadein,[class*=\"vast-ad\" i],[class*=\"ima-ad\" i],[class*=\"advertisement\" i],[class*=\"popunder\" i],[class*=\"interstitial\" i]').forEach(function(x){\n"
                + "          if(!insidePlayerUi(x))hide(x);\n"
                + "        });\n"
                + "      }catch(e){}\n"
                + "    }catch(e){}\n"
                + "  }\n\n"
                + "  function cleanAds(){\n"
                + "    cleanPlayerSpecificAds();\n"
                + "    cleanKnownAds();\n"
                + "    removeAntiAdblockMessages();\n"
                + "    removeTransparentClickShields();\n"
                + "    isolatePlayer();\n"
                + "    cleanFloatingOverlays();\n"
                + "  }\n\n"
                + "  function blockKnownAdClick(e){\n"
                + "    try{\n"
                + "      cleanAds();\n"
                + "      var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;\n"
                + "      if(a && badUrl(a.href||'')){\n"
                + "        e.preventDefault();e.stopPropagation();e.stopImmediatePropagation();return false;\n"
                + "      }\n"
                + "      var media=largestMediaRect();\n"
                + "      var floating=e.target&&e.target.closest?e.target.closest('div,section,aside,dialog,a'):null;\n"
                + "      if(floating && looksLikeOverlayAd(floating,media)){\n"
                + "        hide(floating);e.preventDefault();e.stopPropagation();e.stopImmediatePropagation();return false;\n"
                + "      }\n"
                + "    }catch(x){}\n"
                + "  }\n\n"
                + "  document.addEventListener('click',blockKnownAdClick,true);\n"
                + "  document.addEventListener('auxclick',blockKnownAdClick,true);\n"
                + "  document.addEventListener('pointerdown',blockKnownAdClick,true);\n"
                + "  document.addEventListener('touchstart',blockKnownAdClick,true);\n\n"
                + "  window.__akoAdClean=function(){cleanAds();};\n"
                + "  window.__akoAdClean();\n\n"
                + "  try{\n"
                + "    new MutationObserver(function(){\n"
                + "      if(window.__akoAdClean)window.__akoAdClean();\n"
                + "    }).observe(document.documentElement||document,{childList:true,subtree:true,attributes:true,attributeFilter:['src','href','class','id','style','role','aria-modal']});\n"
                + "  }catch(e){}\n\n"
                + "  setInterval(function(){try{window.__akoAdClean&&window.__akoAdClean();}catch(e){}},400);\n"
                + "}catch(e){}})();\n";
    }

    /**
     * Returns true when the cleaned host equals an ad domain or ends with "." plus that domain.
     * Because the dot is required, a domain is only matched at a label boundary.
     */
    private static boolean isAdHost(String host) {
        String h = cleanHost(host);
        if (h.isEmpty()) return false;

        for (String bad : AD_HOST_SUFFIXES) {
            // For example, "cdn.adnxs.com" ends with ".adnxs.com" and matches, while "myadnxs.com"
            // neither equals "adnxs.com" nor ends with ".adnxs.com".
            if (h.equals(bad) || h.endsWith("." + bad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lowercases the URL once and reports whether any marker occurs in it. A null or empty URL is
     * never an ad.
     */
    private static boolean containsAdMarker(String url) {
        String u = lower(url);
        if (u.isEmpty()) return false;

        // The loop stops at the first marker found, so the order of the list only affects speed,
        // not the result.
        for (String marker : AD_URL_MARKERS) {
            if (u.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether a URI path ends in a common stream or media file extension, such as HLS
     * playlists, DASH manifests, MP4, WebM, MKV, MPEG-TS, MP3 or AAC.
     */
    private static boolean isLikelyDirectMedia(Uri uri) {
        // Only the path is tested, so "/v/index.m3u8?token=x" matches while "/play?file=a.mp4"
        // does not. A null URI or null path gives "" and no match.
        String path = lower(uri == null ? "" : uri.getPath());
        return path.endsWith(".m3u8")
                || path.endsWith(".m3u")
                || path.endsWith(".mpd")
                || path.endsWith(".mp4")
                || path.endsWith(".webm")
                || path.endsWith(".mkv")
                || path.endsWith(".ts")
                || path.endsWith(".mp3")
                || path.endsWith(".aac");
    }

    private static String cleanHost(String host) {
        String h = lower(host).trim();
        // A fully qualified host may end with a dot. Removing it lets "example.com." compare equal
        // to "example.com".
        while (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        if (h.startsWith("www.")) {
            h = h.substring(4);
        }
        return h;
    }

    /**
     * Null-safe lowercasing under Locale.US, so that rules such as the Turkish dotless i cannot
     * change ASCII host or scheme comparisons. Null becomes "", which lets callers call isEmpty or
     * equals without a null check.
     */
    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(java.util.Locale.US);
    }
}
