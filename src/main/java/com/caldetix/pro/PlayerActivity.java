/*
 * Plays one title inside a WebView, or hands Player 13 and YouTube links to PlayActivity before
 * any layout is built. initializeLogic reads the link, headers and flags from intent extras,
 * configures the WebView and its JavaScript bridges, and stores the link and headers in
 * pendingPlaybackLink and pendingPlaybackHeaders without loading anything. The page loads only
 * through _startPendingWebPlayback, which onStart reaches after the entry interstitial, a skip
 * flag or an ad-free check, and which waits while Alooy headers are still resolving. Position and
 * duration reported by the page feed the watch history on stop, on destroy and once at completion.
 */
package com.caldetix.pro;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {
	
	/**
	 * One Timer runs every TimerTask here on its own thread, and each task posts its UI work back
	 * with runOnUiThread. onDestroy cancels connectionCheckTask, pageLoadCheckTask and t_hnav by
	 * hand.
	 */
	private Timer _timer = new Timer();
	
	// إعلان الدخول للمشغّل يُعرض مرة واحدة في هذه الجلسة.
	private boolean playerEntryAdStarted = false;
	/**
	 * Set only when the interstitial reports it was shown. Together with playerEntryAdStarted it
	 * stops onStart from asking for the entry ad a second time.
	 */
	private boolean isAdShownInThisSession = false;
	/**
	 * Becomes true as the page load starts, so later calls to _startPendingWebPlayback do nothing.
	 * It also switches on the reload in onResume.
	 */
	private boolean playerWebStarted = false;
	/**
	 * Set when playback was started from the ad callback. The next onResume clears it instead of
	 * reloading the page that has just started.
	 */
	private boolean skipNextWebResumeReload = false;
	/**
	 * Filled once in initializeLogic and read by _startPendingWebPlayback. The Alooy callback can
	 * replace the headers with a merged copy before playback starts.
	 */
	private String pendingPlaybackLink = "";
	private HashMap<String, String> pendingPlaybackHeaders = new HashMap<>();
	/**
	 * True from the start of AlooyTvDynamicHeaders.resolve until its callback runs. A start
	 * attempt made in that window sets akoAlooyStartDeferred and keeps its fromAd flag in
	 * akoAlooyDeferredReturningFromAd, and the callback replays it.
	 */
	private boolean akoAlooyHeadersPending = false;
	private boolean akoAlooyStartDeferred = false;
	private boolean akoAlooyDeferredReturningFromAd = false;
	
	private LinearLayout linear1;
	private LinearLayout linear3;
	private LinearLayout linear4;
	
	private ImageView imageview1;
	private TextView textview1;
	private WebView webview1;
	private ProgressBar progressbar1;
	
	private SharedPreferences sh;
	private RequestNetwork nonet;
	private SharedPreferences ads;
	private SharedPreferences store;
	private SharedPreferences enc1;
	private SharedPreferences show;
	
	private TimerTask t_a;
	private TimerTask connectionCheckTask;
	private TimerTask pageLoadCheckTask;
	private TimerTask tt;
	private TimerTask t_hnav;
	
	private double pos2 = 0;
	private double pos1 = 0;
	private double pos = 0;
	private String new_url = "";
	private String NewSource = "";
	private String html = "";
	private String link = "";
	private double pageProgress = 0;
	private String banar = "";
	private String bayny = "";
	private String win = "";
	private String decryptData = "";
	private String recent_version = "";
	private String description = "";
	private String ver = "";
	private String package_name = "";
	private ArrayList<HashMap<String, Object>> mapp = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> linkk = new ArrayList<>();
	private Intent i = new Intent();
	private Intent in = new Intent();
	private Intent update_intent = new Intent();
	private String player_version = "4.0";
	
	/**
	 * Receives each connectivity probe from connectionCheckTask and switches between the content
	 * panel linear1 and the offline panel linear3.
	 */
	private RequestNetwork.RequestListener _nonet_request_listener;
	private AlertDialog ddd;
	
	/**
	 * The exclusive playback session is entered before anything else. The reroute branch calls
	 * finish() before setContentView, so no views, timers or WebView are created for it. onDestroy
	 * null-checks the tasks because of this early return.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlaybackSessionManager.enterExclusivePage(this);
		
		// Player 13 and YouTube links are handed to PlayActivity.
		String routePeek = "";
		// The link is looked up under "url", then "link", then the intent data URI. Blank values
		// fall through to the next source, and any exception leaves whatever had been found so
		// far.
		try { routePeek = getIntent().getStringExtra("url"); if (routePeek == null || routePeek.trim().isEmpty()) routePeek = getIntent().getStringExtra("link"); if ((routePeek == null || routePeek.trim().isEmpty()) && getIntent().getData() != null) routePeek = getIntent().getData().toString(); } catch (Throwable ignored) {}
		if (PlayerRouteUtils.isPlayer13(getIntent()) || YouTubeUrlHelper.isYouTubeUrl(routePeek)) {
			// YouTube links are normalised for Player 13. Other Player 13 links pass through
			// unchanged, and null becomes "" under both the "url" and "link" keys, so the receiver
			// can read either one.
			String playUrl = YouTubeUrlHelper.isYouTubeUrl(routePeek) ? YouTubeUrlHelper.normalizeForPlayer13(routePeek) : routePeek;
			Intent play13 = new Intent(this, PlayActivity.class);
			PlayerRouteUtils.copyAll(getIntent(), play13);
			play13.putExtra("url", playUrl == null ? "" : playUrl);
			play13.putExtra("link", playUrl == null ? "" : playUrl);
			play13.putExtra("player", "13");
			play13.putExtra("force_play_activity", true);
			play13.putExtra("force_player_13", true);
			PlayerRouteUtils.putImageAliases(play13, PlayerRouteUtils.firstChannelImage(getIntent()));
			startActivity(play13);
			finish();
			return;
		}
		
		// initialize must run before initializeLogic, because the latter uses the views,
		// preferences and listener that initialize sets up.
		setContentView(R.layout.player);
		initialize(savedInstanceState);
		FirebaseApp.initializeApp(this);
		initializeLogic();
		// MultiView button on the WebView player.
		try { MultiViewBridge.attachButton(this, (android.view.ViewGroup) findViewById(android.R.id.content)); } catch (Throwable ignored) {}
	}
	
	/**
	 * Binds the views and opens the five preference files. It also installs a WebViewClient that
	 * does nothing extra, which initializeLogic later replaces with CleanWebViewClient.
	 */
	private void initialize(Bundle savedInstanceState) {
		linear1 = findViewById(R.id.linear1);
		linear3 = findViewById(R.id.linear3);
		linear4 = findViewById(R.id.linear4);
		webview1 = findViewById(R.id.webview1);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setSupportZoom(true);
		progressbar1 = findViewById(R.id.progressbar1);
		imageview1 = findViewById(R.id.imageview1);
		textview1 = findViewById(R.id.textview1);
		sh = getSharedPreferences("sh", Activity.MODE_PRIVATE);
		nonet = new RequestNetwork(this);
		ads = getSharedPreferences("ads", Activity.MODE_PRIVATE);
		store = getSharedPreferences("store", Activity.MODE_PRIVATE);
		enc1 = getSharedPreferences("enc1", Activity.MODE_PRIVATE);
		show = getSharedPreferences("show", Activity.MODE_PRIVATE);
		webview1.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView _param1, String _param2, Bitmap _param3) {
				
				super.onPageStarted(_param1, _param2, _param3);
			}
			
			@Override
			public void onPageFinished(WebView _param1, String _param2) {
				
				super.onPageFinished(_param1, _param2);
			}
		});
		
		// Any response from the probe counts as online. An error response does not show the
		// offline panel on its own: _hasActiveInternetNetwork decides, so a failed request on a
		// working network keeps linear1 visible.
		_nonet_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				linear1.setVisibility(View.VISIBLE);
				linear3.setVisibility(View.GONE);
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
				if (_hasActiveInternetNetwork()) {
					linear1.setVisibility(View.VISIBLE);
					linear3.setVisibility(View.GONE);
				}
				else {
					linear1.setVisibility(View.GONE);
					linear3.setVisibility(View.VISIBLE);
				}
			}
			
		};
	}
	
	/**
	 * On API 23 and above the active network must advertise NET_CAPABILITY_INTERNET, and older
	 * releases use NetworkInfo.isConnected. A missing ConnectivityManager gives false, but any
	 * thrown error gives true, so a failure in this check never shows the offline panel.
	 */
	private boolean _hasActiveInternetNetwork() {
		try {
			android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				android.net.Network active = cm.getActiveNetwork();
				if (active == null) return false;
				android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(active);
				return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
			}
			@SuppressWarnings("deprecation")
			android.net.NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Throwable ignored) {
			return true;
		}
	}
	
	/**
	 * Reads an extra of any type through getExtras().get and turns it into a trimmed string. A
	 * missing key, a null value, the text "null" in any case, or an exception all give "". For
	 * example an Integer extra 5 gives "5", and " NULL " gives "".
	 */
	private String _safeExtra(String key) {
		try {
			Intent i = getIntent();
			if (i == null || i.getExtras() == null || key == null) return "";
			Object value = i.getExtras().get(key);
			if (value == null) return "";
			String s = String.valueOf(value).trim();
			if ("null".equalsIgnoreCase(s)) return "";
			return s;
		} catch (Exception ignored) {
			return "";
		}
	}
	
	/**
	 * Matching ignores case, because the value is lowercased first. Only "1", "true", "yes" and
	 * "on" count as true, and a Boolean true extra qualifies because it becomes "true".
	 */
	private boolean _truthyExtra(String key) {
		String v = _safeExtra(key).toLowerCase(java.util.Locale.US);
		return "1".equals(v) || "true".equals(v) || "yes".equals(v) || "on".equals(v);
	}
	
	/**
	 * Uses headers_json, and falls back to playback_headers only when headers_json is empty.
	 * Invalid JSON is dropped silently, as are blank keys and blank values. The single referer,
	 * origin, cookie and authorization extras are applied last under fixed capitalised names.
	 * HashMap keys are case-sensitive, so a JSON key "referer" plus a referer extra leaves both
	 * "referer" and "Referer" in the map.
	 */
	private HashMap<String, String> _fallbackPlaybackHeaders() {
		HashMap<String, String> out = new HashMap<>();
		String json = _safeExtra("headers_json");
		if (json.length() == 0) json = _safeExtra("playback_headers");
		if (json.length() > 0) {
			try {
				JSONObject obj = new JSONObject(json);
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					String v = obj.optString(k, "").trim();
					if (k != null && k.trim().length() > 0 && v.length() > 0) out.put(k.trim(), v);
				}
			} catch (Exception ignored) {}
		}
		String ref = _safeExtra("referer"), origin = _safeExtra("origin"), cookie = _safeExtra("cookie"), auth = _safeExtra("authorization");
		if (ref.length() > 0) out.put("Referer", ref);
		if (origin.length() > 0) out.put("Origin", origin);
		if (cookie.length() > 0) out.put("Cookie", cookie);
		if (auth.length() > 0) out.put("Authorization", auth);
		return out;
	}

	/**
	 * Only links that AlooyTvDynamicHeaders.looksLikeAlooy accepts are handled. The pending flag
	 * is set before resolve is called, so a playback start during the lookup is deferred rather
	 * than loaded with the old headers. Both the profile branch and the null branch clear the flag
	 * and replay any deferred start. The finally block makes this happen even when merging throws.
	 */
	private void _prepareAlooyDynamicHeadersIfNeeded(String finalLink) {
		if (!AlooyTvDynamicHeaders.looksLikeAlooy(getIntent(), finalLink)) return;
		akoAlooyHeadersPending = true;
		AlooyTvDynamicHeaders.resolve(this, _safeExtra("referer"), profile -> {
			if (profile != null) {
				try {
					Intent call = getIntent();
					if (call != null) {
						call.putExtra("user_agent", profile.userAgent);
						call.putExtra("useragent", profile.userAgent);
						call.putExtra("userAgent", profile.userAgent);
						if (!profile.referer.isEmpty()) call.putExtra("referer", profile.referer);
						if (!profile.origin.isEmpty()) call.putExtra("origin", profile.origin);
					}
					// The merge works on a copy, and pendingPlaybackHeaders is replaced only once
					// the copy is complete.
					HashMap<String, String> merged = pendingPlaybackHeaders == null ? new HashMap<>() : new HashMap<>(pendingPlaybackHeaders);
					for (Map.Entry<String, String> e : profile.playbackHeaders().entrySet()) {
						String k = e.getKey();
						// Range is never taken from the profile. Keys are matched without regard
						// to case, so an existing "referer" is removed before the profile's
						// "Referer" is added, and only one copy is sent.
						if (k == null || k.equalsIgnoreCase("Range")) continue;
						String existing = null;
						for (String old : merged.keySet()) if (old != null && old.equalsIgnoreCase(k)) { existing = old; break; }
						if (existing != null) merged.remove(existing);
						merged.put(k, e.getValue());
					}
					pendingPlaybackHeaders = merged;
					// The WebView's own user agent is replaced as well, to match the three
					// user-agent extras written above.
					try { if (webview1 != null && webview1.getSettings() != null) webview1.getSettings().setUserAgentString(profile.userAgent); } catch (Throwable ignored) {}
					try {
						JSONObject h = new JSONObject();
						for (Map.Entry<String,String> e : merged.entrySet()) h.put(e.getKey(), e.getValue());
						// headers_json is rewritten with the merged set, so later extra reads such
						// as _vipHeadersJson see the resolved headers.
						if (call != null) call.putExtra("headers_json", h.toString());
					} catch (Throwable ignored) {}
					Log.d("AKO_ALOOY_VIP", "dynamic=" + profile.discovered + " referer=" + profile.referer);
				} finally {
					akoAlooyHeadersPending = false;
					// The deferred flags are copied and cleared before the call, so
					// _startPendingWebPlayback does not defer again. Nothing starts if playback
					// already began or the activity is finishing.
					if (akoAlooyStartDeferred && !playerWebStarted && !isFinishing()) {
						boolean retryFromAd = akoAlooyDeferredReturningFromAd;
						akoAlooyStartDeferred = false;
						akoAlooyDeferredReturningFromAd = false;
						_startPendingWebPlayback(retryFromAd);
					}
				}
				return;
			}
			akoAlooyHeadersPending = false;
			if (akoAlooyStartDeferred && !playerWebStarted && !isFinishing()) {
				boolean retryFromAd = akoAlooyDeferredReturningFromAd;
				akoAlooyStartDeferred = false;
				akoAlooyDeferredReturningFromAd = false;
				_startPendingWebPlayback(retryFromAd);
			}
		});
	}
	
	private boolean _isAkoVipDirectUrl(String url) {
		if (url == null) return false;
		String value = url.trim();
		if (!(value.startsWith("http://") || value.startsWith("https://"))) return false;
		if (_truthyExtra("ako_webview_vip_direct") || _truthyExtra("ako_direct_vod")) return true;
		String lower = value.toLowerCase(java.util.Locale.US);
		try {
			Uri uri = Uri.parse(value);
			String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(java.util.Locale.US);
			if (path.endsWith(".mp4") || path.endsWith(".m3u8") || path.endsWith(".m3u")) return true;
		} catch (Throwable ignored) {}
		String mime = _safeExtra("mime_type").toLowerCase(java.util.Locale.US);
		String type = (_safeExtra("stream_type") + " " + _safeExtra("media_type") + " " + _safeExtra("format")).toLowerCase(java.util.Locale.US);
		return lower.matches(".*\\.(mp4|m3u8|m3u)(?:[?#&].*)?$")
			|| mime.contains("mp4") || mime.contains("mpegurl") || mime.contains("m3u8")
			|| type.contains("mp4") || type.contains("m3u8") || type.contains("hls");
	}
	
	/**
	 * Scans url, link, link_server and data in that order and returns the first value that
	 * _isAkoVipDirectUrl accepts. If none is accepted it returns the first http(s) value, or "".
	 * For example, a page link in "url" and an .m3u8 in "link" gives the .m3u8.
	 */
	private String _vipPreferredDirectUrl() {
		String[] keys = new String[] {"url", "link", "link_server", "data"};
		String first = "";
		for (String key : keys) {
			String value = _safeExtra(key);
			if (value.startsWith("http://") || value.startsWith("https://")) {
				if (first.length() == 0) first = value;
				if (_isAkoVipDirectUrl(value)) return value;
			}
		}
		return first;
	}
	
	/**
	 * A title counts as a series if any episode or series-name extra is non-empty, or if the
	 * content-type extras contain the English or Arabic words for series or episode.
	 */
	private boolean _vipIsSeries() {
		if (_safeExtra("episode_name").length() > 0 || _safeExtra("episode_title").length() > 0 || _safeExtra("episode_number").length() > 0 || _safeExtra("episode").length() > 0 || _safeExtra("series_name").length() > 0) return true;
		String type = (_safeExtra("content_type") + " " + _safeExtra("media_kind") + " " + _safeExtra("kind")).toLowerCase(java.util.Locale.US);
		return type.contains("series") || type.contains("episode") || type.contains("مسلسل") || type.contains("حلقة");
	}
	
	/**
	 * Takes the first non-empty name extra, skipping the values "user" and "movie" in any case.
	 * When none is found it returns a generic Arabic word for episode or film, chosen by
	 * _vipIsSeries.
	 */
	private String _vipTitle() {
		String[] keys = new String[] {"movie_name", "series_name", "item_name", "content_name", "film_name", "name", "title"};
		for (String k : keys) {
			String v = _safeExtra(k);
			if (v.length() > 0 && !"user".equalsIgnoreCase(v) && !"movie".equalsIgnoreCase(v)) return v;
		}
		return _vipIsSeries() ? "الحلقة" : "الفيلم";
	}
	
	/**
	 * The numeric extras come first. An episode title is used only if it is made entirely of
	 * Western or Arabic-Indic digits.
	 */
	private String _vipEpisodeLabel() {
		String ep = _safeExtra("episode_number");
		if (ep.length() == 0) ep = _safeExtra("episode");
		if (ep.length() == 0) {
			String t = _safeExtra("episode_title");
			if (t.length() == 0) t = _safeExtra("episode_name");
			if (t.matches("[0-9٠-٩]+")) ep = t;
		}
		return ep.trim();
	}
	
	/**
	 * For a series, the episode number label is appended unless the title already contains it. For
	 * example title "X" with episode_number "3" becomes "X  •  الحلقة 3". When there is no number,
	 * or the label is already present, the episode title is appended instead, provided it is not
	 * already part of the title.
	 */
	private String _vipHeaderTitle() {
		String base = _vipTitle();
		if (_vipIsSeries()) {
			String ep = _vipEpisodeLabel();
			if (ep.length() > 0 && !base.contains("الحلقة " + ep)) base += "  •  الحلقة " + ep;
			else {
				String epName = _safeExtra("episode_title");
				if (epName.length() == 0) epName = _safeExtra("episode_name");
				if (epName.length() > 0 && !base.contains(epName)) base += "  •  " + epName;
			}
		}
		return base;
	}
	
	private String _vipLoadingText() {
		return _vipIsSeries() ? "جاري تشغيل الحلقة..." : "جاري تشغيل الفيلم...";
	}
	
	/**
	 * -1 means this activity has not set a brightness yet. The first adjustment starts from the
	 * window's value, or from 0.5 when the window uses the system default, which is negative.
	 */
	private float akoVipBrightness = -1f;
	private android.media.AudioManager akoVipAudioManager;
	
	// Playback progress reported by the page, used for watch history.
	private volatile long akoWebPositionMs = 0L;
	private volatile long akoWebDurationMs = 0L;
	/**
	 * Keeps the completion event to a single send per activity, however many progress calls
	 * follow.
	 */
	private volatile boolean akoWebCompletionSent = false;
	
	/**
	 * The new value is clamped to 0.05..1 and stored at once. The window change is posted to the
	 * UI thread because the JavaScript bridge calls this off the main thread. The result is a
	 * percentage, for example 0.5 + 0.1 gives 60. Any error returns 50.
	 */
	private int _vipAdjustBrightness(double delta) {
		try {
			float current = akoVipBrightness;
			if (current < 0) {
				float cur = getWindow().getAttributes().screenBrightness;
				current = cur >= 0 ? cur : 0.5f;
			}
			final float next = Math.max(0.05f, Math.min(1f, current + (float) delta));
			akoVipBrightness = next;
			runOnUiThread(() -> {
				try {
					android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.screenBrightness = next;
					getWindow().setAttributes(lp);
				} catch (Throwable ignored) {}
			});
			return Math.round(next * 100f);
		} catch (Throwable ignored) {}
		return 50;
	}
	
	/**
	 * delta is a fraction of the full music-stream range. With max 15, current 7 and delta 0.1,
	 * the step is round(1.5) = 2, so the volume becomes 9 and the method returns 60. max is at
	 * least 1, which avoids dividing by zero, and flag 0 changes the volume without showing system
	 * UI.
	 */
	private int _vipAdjustVolume(double delta) {
		try {
			if (akoVipAudioManager == null) akoVipAudioManager = (android.media.AudioManager) getSystemService(android.content.Context.AUDIO_SERVICE);
			if (akoVipAudioManager == null) return 0;
			int max = Math.max(1, akoVipAudioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC));
			int cur = akoVipAudioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
			int next = Math.max(0, Math.min(max, cur + (int) Math.round(delta * max)));
			akoVipAudioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, next, 0);
			return Math.round((next * 100f) / max);
		} catch (Throwable ignored) {}
		return 0;
	}
	
	/**
	 * Builds the same header set as _fallbackPlaybackHeaders, as JSON for the local page, and adds
	 * User-Agent from user_agent or else useragent. If parsing fails partway, the entries added so
	 * far are still returned.
	 */
	private JSONObject _vipHeadersJson() {
		JSONObject out = new JSONObject();
		try {
			String json = _safeExtra("headers_json");
			if (json.length() == 0) json = _safeExtra("playback_headers");
			if (json.length() > 0) {
				JSONObject obj = new JSONObject(json);
				java.util.Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					String v = obj.optString(k, "").trim();
					if (k != null && k.trim().length() > 0 && v.length() > 0) out.put(k.trim(), v);
				}
			}
			String ua = _safeExtra("user_agent");
			if (ua.length() == 0) ua = _safeExtra("useragent");
			String ref = _safeExtra("referer"), origin = _safeExtra("origin"), cookie = _safeExtra("cookie"), auth = _safeExtra("authorization");
			if (ua.length() > 0) out.put("User-Agent", ua);
			if (ref.length() > 0) out.put("Referer", ref);
			if (origin.length() > 0) out.put("Origin", origin);
			if (cookie.length() > 0) out.put("Cookie", cookie);
			if (auth.length() > 0) out.put("Authorization", auth);
		} catch (Throwable ignored) {}
		return out;
	}
	
	/**
	 * The config the local page reads through getConfig(). It carries the chosen direct URL,
	 * titles, resume position, media hints, headers and two fixed colours.
	 */
	private String _vipConfigJson() {
		JSONObject o = new JSONObject();
		try {
			o.put("url", akoVipDirectUrl == null ? "" : akoVipDirectUrl);
			o.put("title", _vipHeaderTitle());
			o.put("loading", _vipLoadingText());
			o.put("series", _vipIsSeries());
			o.put("resume_ms", _akoExplicitResumeMs());
			o.put("mime_type", _safeExtra("mime_type"));
			o.put("stream_type", _safeExtra("stream_type"));
			o.put("headers", _vipHeadersJson());
			o.put("accent", "#39DBBF");
			o.put("background", "#0B0F16");
		} catch (Throwable ignored) {}
		return o.toString();
	}
	
	/**
	 * Reads the whole asset in 8 KB chunks and decodes it as UTF-8. A blank path or any read error
	 * gives "", which the caller treats as failure. The stream is closed in every case.
	 */
	private String _readAssetText(String path) {
		if (path == null || path.trim().isEmpty()) return "";
		InputStream in = null;
		try {
			in = getAssets().open(path);
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) bos.write(buffer, 0, read);
			return bos.toString("UTF-8");
		} catch (Throwable ignored) {
			return "";
		} finally {
			if (in != null) try { in.close(); } catch (Throwable ignored) {}
		}
	}
	
	private void _loadAkoVipLocalPage(HashMap<String, String> headers) {
		String html = _readAssetText("ako_web_vip/index.html");
		if (html.length() == 0) {
			SketchwareUtil.showMessage(getApplicationContext(), "تعذر فتح WebView VIP");
			finish();
			return;
		}
		String base = headers == null ? "" : headers.get("Referer");
		String origin = headers == null ? "" : headers.get("Origin");
		if (base == null || !(base.startsWith("http://") || base.startsWith("https://"))) {
			base = (origin != null && (origin.startsWith("http://") || origin.startsWith("https://"))) ? (origin.endsWith("/") ? origin : origin + "/") : "";
		}
		if (base.length() == 0) base = "https://player.ako.local/";
		try {
			webview1.loadDataWithBaseURL(base, html, "text/html", "UTF-8", null);
		} catch (Throwable e) {
			webview1.loadUrl("file:///android_asset/ako_web_vip/index.html");
		}
	}
	
	/**
	 * Set once in initializeLogic. akoVipDirectUrl holds the trimmed chosen link in both modes,
	 * and local mode also needs VIP to be enabled and a direct media URL.
	 */
	private String akoVipDirectUrl = "";
	private boolean akoVipLocalMode = false;
	private boolean strictWebCleanMode = false;
	/**
	 * The lowercased host of the first link. onPageFinished may replace it once, before the first
	 * page commits.
	 */
	private String strictWebInitialHost = "";
	private boolean webAdBlockEnabled = false;
	/**
	 * Stays false until the first onPageFinished. It is passed to WebAdBlocker so that top-level
	 * navigation can be judged differently before and after the first page.
	 */
	private boolean webAdBlockPageCommitted = false;
		
	/**
	 * Configures the window, bridges, timers, link, WebView settings, client, headers and cookies,
	 * then stores the pending link and headers. It never loads the page itself;
	 * _startPendingWebPlayback does that later.
	 */
	private void initializeLogic() {
		try { getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } catch (Throwable ignored) {}
		AkoWindowPolicy.requestLandscapeIfCompact(this);
		AkoWindowPolicy.hideSystemBars(this);
		_hide_navigation_bar();
		_transparentStatusBar();
		_check_player_update();
		
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setDomStorageEnabled(true);
		// Lets the page go back in the WebView's history, or close the activity when there is
		// none. The work is posted to the UI thread because bridge calls arrive on another thread.
		webview1.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void goBack() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (webview1.canGoBack()) {
							webview1.goBack();
						} else {
							finish();
						}
					}
				});
			}
		}, "AndroidBridge");
		// Converts seconds to milliseconds and clamps them at 0. NaN or infinite values leave the
		// previous value as it was, so an infinite live-stream duration keeps duration at 0 and
		// completion is never reached.
		webview1.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void progress(double currentSeconds, double durationSeconds) {
				try {
					if (!Double.isNaN(currentSeconds) && !Double.isInfinite(currentSeconds)) {
						akoWebPositionMs = Math.max(0L, (long) (currentSeconds * 1000.0d));
					}
					if (!Double.isNaN(durationSeconds) && !Double.isInfinite(durationSeconds)) {
						akoWebDurationMs = Math.max(0L, (long) (durationSeconds * 1000.0d));
					}
					if (!akoWebCompletionSent && _akoPlaybackCompleted(akoWebPositionMs, akoWebDurationMs)) {
						akoWebCompletionSent = true;
						AkoHistoryBridge.send(PlayerActivity.this, getIntent(), akoWebPositionMs, akoWebDurationMs, true);
					}
				} catch (Throwable ignored) {}
			}
		}, "AkoHistoryProgress");
		// getConfig returns "{}" outside local mode. closePlayer goes straight to
		// _performPlayerBackExit, skipping the ad handling in onBackPressed.
		webview1.addJavascriptInterface(new Object() {
			@JavascriptInterface public String getConfig() { return akoVipLocalMode ? _vipConfigJson() : "{}"; }
			@JavascriptInterface public int adjustBrightness(double delta) { return _vipAdjustBrightness(delta); }
			@JavascriptInterface public int adjustVolume(double delta) { return _vipAdjustVolume(delta); }
			@JavascriptInterface public void closePlayer() { runOnUiThread(() -> _performPlayerBackExit()); }
		}, "AkoVipConfig");
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setMediaPlaybackRequiresUserGesture(false);
		
		AkoWindowPolicy.hideSystemBars(this);
		// Starts at once and repeats every 500 ms for the life of the activity. Each run sends one
		// GET probe whose result the listener shows.
		connectionCheckTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						nonet.startRequestNetwork("GET", "https://google.com/", "get", _nonet_request_listener);
					}
				});
			}
		};
		_timer.scheduleAtFixedRate(connectionCheckTask, 0, 500);
		_setProgressBarColor(progressbar1, "#EEEEEE");
		// Checks the load progress every 200 ms after a 100 ms delay. At 100 it hides the loading
		// panel linear4, and the task then cancels itself.
		pageLoadCheckTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pageProgress = webview1.getProgress();
						if (pageProgress == 100) {
							linear4.setVisibility(View.GONE);
							pageLoadCheckTask.cancel();
						}
					}
				});
			}
		};
		_timer.scheduleAtFixedRate(pageLoadCheckTask, 100, 200);
		
		// VIP mode is switched on by the ako_webview_vip flag or by server mode "web_vip". Outside
		// VIP mode the link comes from "link", then "url". With VIP on but an HTML page URL, local
		// mode stays off and the page is loaded directly.
		boolean akoVipWebEnabled = _truthyExtra("ako_webview_vip") || "web_vip".equalsIgnoreCase(_safeExtra("ako_server_mode"));
		String setlink = akoVipWebEnabled ? _vipPreferredDirectUrl() : _safeExtra("link");
		if (!akoVipWebEnabled && setlink.length() == 0) setlink = _safeExtra("url");
		akoVipDirectUrl = setlink == null ? "" : setlink.trim();
		akoVipLocalMode = akoVipWebEnabled && _isAkoVipDirectUrl(akoVipDirectUrl);
		if (akoVipLocalMode) {
			try { webview1.setBackgroundColor(Color.BLACK); } catch (Throwable ignored) {}
			try { webview1.setVerticalScrollBarEnabled(false); webview1.setHorizontalScrollBarEnabled(false); } catch (Throwable ignored) {}
			try { webview1.setOverScrollMode(View.OVER_SCROLL_NEVER); } catch (Throwable ignored) {}
			try { webview1.getSettings().setBuiltInZoomControls(false); webview1.getSettings().setDisplayZoomControls(false); } catch (Throwable ignored) {}
		}
		_YouTubefull();
		webview1.setWebChromeClient(new CustomWebClient());
		webview1.getSettings().setLoadWithOverviewMode(true);
		webview1.getSettings().setUseWideViewPort(true);
		WebSettings web_s = webview1.getSettings();
		try { web_s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); } catch (Throwable ignored) {}
		try { web_s.setAllowFileAccess(true); } catch (Throwable ignored) {}
		try { web_s.setAllowContentAccess(true); } catch (Throwable ignored) {}
		// The ad blocker is never used in local mode. Strict clean mode turns on with the ad
		// blocker or with any of three flags, and only outside local mode.
		boolean block_popups = _truthyExtra("block_popups");
		webAdBlockEnabled = !akoVipLocalMode && WebAdBlocker.isEnabled(getIntent());
		webAdBlockPageCommitted = false;
		strictWebCleanMode = !akoVipLocalMode && (webAdBlockEnabled || block_popups || _truthyExtra("strict_web_clean") || _truthyExtra("arabfleex_web_fallback"));
		if (webAdBlockEnabled || block_popups) {
			// With the ad blocker on, the cache is disabled and cleared before the first load.
			if (webAdBlockEnabled) { try { web_s.setCacheMode(WebSettings.LOAD_NO_CACHE); } catch (Throwable ignored) {} try { webview1.clearCache(false); } catch (Throwable ignored) {} }
			// Multiple-window support is paired with CustomWebClient.onCreateWindow returning
			// false, so pages asking for a new window get none while these flags are on.
			try { web_s.setSupportMultipleWindows(true); } catch (Exception ignored) {}
			try { web_s.setJavaScriptCanOpenWindowsAutomatically(false); } catch (Exception ignored) {}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				try { web_s.setSafeBrowsingEnabled(true); } catch (Throwable ignored) {}
			}
		}
		// The user agent comes from useragent, then user_agent, then userAgent, and otherwise a
		// fixed mobile browser string. The Alooy callback may overwrite it later.
		String ua = _safeExtra("useragent");
		if (ua.length() == 0) ua = _safeExtra("user_agent");
		if (ua.length() == 0) ua = _safeExtra("userAgent");
		if (ua.length() == 0) ua = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
		web_s.setUserAgentString(ua);
		// YouTube links are normalised. Every other link is passed through
		// AkoV2EndpointRegistry.routeSource, and the resulting host becomes the reference host for
		// strict mode.
		String playLink = YouTubeUrlHelper.isYouTubeUrl(setlink) ? YouTubeUrlHelper.normalizeForPlayback(setlink) : AkoV2EndpointRegistry.routeSource(setlink);
		try {
			Uri parsed = Uri.parse(playLink);
			strictWebInitialHost = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(java.util.Locale.US);
		} catch (Exception ignored) { strictWebInitialHost = ""; }
		// This client replaces the one set in initialize. Its navigation and interception rules
		// read the mode fields worked out just above.
		webview1.setWebViewClient(new CleanWebViewClient());
		// The Cookie header is split on ";" and each name=value part is stored in CookieManager
		// for the playback link, so later requests from the page carry it too. Parts without "="
		// are skipped, and flush writes the cookies out.
		HashMap<String, String> headers = _fallbackPlaybackHeaders();
		try {
			String cookie = headers.get("Cookie");
			if (cookie != null && cookie.trim().length() > 0 && playLink.startsWith("http")) {
				CookieManager.getInstance().setAcceptCookie(true);
				for (String part : cookie.split(";")) {
					String c = part == null ? "" : part.trim();
					if (c.contains("=")) CookieManager.getInstance().setCookie(playLink, c);
				}
				CookieManager.getInstance().flush();
			}
		} catch (Exception ignored) {}
		// The pending values must exist before the Alooy lookup starts, because its callback
		// merges into pendingPlaybackHeaders.
		pendingPlaybackLink = playLink == null ? "" : playLink;
		pendingPlaybackHeaders = new HashMap<>(headers);
		_prepareAlooyDynamicHeadersIfNeeded(pendingPlaybackLink);
		try { linear4.setVisibility(View.VISIBLE); } catch (Throwable ignored) {}
		{
			// Signature check for the tvbox store build.
			if (store.getString("store", "").equals("tvbox")) {
				tt = new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								 t1 = getApplicationContext().getPackageName();
								if (t1.equals("com.caldetix.pro")) {
									try {
										PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(t1, PackageManager.GET_SIGNATURES);
										for (Signature signature : packageInfo.signatures) {
											MessageDigest md = MessageDigest.getInstance("SHA");
											md.update(signature.toByteArray());
											byte[] ha = md.digest();
											StringBuilder hexString = new StringBuilder();
											for (int i = 0; i < ha.length; i++) {
												if (i != 0) {
													hexString.append(":");
												}
												String h = Integer.toHexString(0xFF & ha[i]);
												if (h.length() == 1) {
													hexString.append("0");
												}
												hexString.append(h);
											}
											t2 = hexString.toString();
										}
									} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
										t2 = "error";
									} catch (Exception e) {
											t2 = "error";
									}
									if (!t2.equals(enc1.getString("ha", ""))) {
											finishAffinity();
									}
								}
								else {
									finishAffinity();
								}
							}
						});
					}
				};
				_timer.schedule(tt, (int)(1500));
			}
		}
	}
	
	/**
	 * Regaining focus restarts the bar-hiding task. _hide_navigation_bar cancels the previous task
	 * first, so tasks do not pile up.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			try {
				_hide_navigation_bar();
			} catch (Throwable ignored) {}
		}
	}
	
	/**
	 * Back is ignored while an interstitial is showing. Otherwise PlayerAdManager handles it and
	 * is given _performPlayerBackExit as the exit action.
	 */
	@Override
	public void onBackPressed() {
		if (_isBackBlockedByInterstitial()) return;
		PlayerAdManager.handleBackEveryFive(PlayerActivity.this, this::_performPlayerBackExit);
	}
	
	/**
	 * Loading about:blank replaces the page, which ends its media before the WebView is paused and
	 * the activity finishes.
	 */
	private void _performPlayerBackExit() {
		try {
			webview1.loadUrl("about:blank");
			webview1.onPause();
			webview1.pauseTimers();
		} catch (Exception ignored) {}
		finish();
	}
	
	/**
	 * Runs on every return to the foreground. The subscription check's result is ignored here, and
	 * the guards in _requestAdsAfterConsent stop a second ad request or playback start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		_hide_navigation_bar();
		try {
			String key = show == null ? "" : show.getString("key", "");
			if (key != null && key.trim().length() > 0) HostingSubscriptionManager.checkAsync(this, key, (ok, msg) -> {});
		} catch (Exception ignored) {}
		_requestAdsAfterConsent();
	}

	/**
	 * Once playback has started, and outside local mode, each resume reloads the page. The one
	 * exception is the first resume after a start that came from the ad callback, which only
	 * clears skipNextWebResumeReload.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			webview1.onResume();
			webview1.resumeTimers();
			if (playerWebStarted && !akoVipLocalMode) {
			if (skipNextWebResumeReload) {
				skipNextWebResumeReload = false;
			} else {
				webview1.reload();
			}
		}
		} catch (Exception ignored) {}
	}
	
	/**
	 * History is saved before super.onStop, using the last position and duration the page
	 * reported.
	 */
	@Override
	public void onStop() {
		_saveAkoWebHistory();
		super.onStop();
		try {
			webview1.onPause();
			webview1.pauseTimers();
		} catch (Exception ignored) {}
	}

	/**
	 * Accepts a Number or a numeric string and clamps negatives to 0. A missing extra or an
	 * unparsable value gives 0.
	 */
	private long _akoExplicitResumeMs() {
		try {
			Intent i = getIntent();
			if (i != null && i.hasExtra("ako_resume_position_ms")) {
				Object ext = i.getExtras() == null ? null : i.getExtras().get("ako_resume_position_ms");
				if (ext instanceof Number) return Math.max(0L, ((Number) ext).longValue());
				if (ext != null) return Math.max(0L, Long.parseLong(String.valueOf(ext).trim()));
			}
		} catch (Throwable ignored) {}
		return 0L;
	}

	/**
	 * Counts as complete at 95% or within the last 15 s. For example 586000 of 600000 ms is 97.7%,
	 * and 86000 of 100000 ms qualifies because it is at least 100000 - 15000. A zero position or
	 * duration never counts.
	 */
	private boolean _akoPlaybackCompleted(long position, long duration) {
		if (duration <= 0L || position <= 0L) return false;
		return ((double) position / (double) duration) >= 0.95d || position >= Math.max(0L, duration - 15000L);
	}

	/**
	 * Called from both onStop and onDestroy, so the same values can be sent twice.
	 */
	private void _saveAkoWebHistory() {
		try {
			long pos = Math.max(0L, akoWebPositionMs);
			long dur = Math.max(0L, akoWebDurationMs);
			boolean completed = _akoPlaybackCompleted(pos, dur);
			AkoHistoryBridge.send(PlayerActivity.this, getIntent(), pos, dur, completed);
		} catch (Throwable ignored) {}
	}

	/**
	 * Runs after every page finish. The window flag stops a second install in the same document.
	 * The script looks for a video element every 500 ms for up to 120 tries, then hooks it again
	 * every 5 s in case the element is replaced. It seeks only when the target is at least 10 s
	 * and shorter than the duration, and only once per document. For example 125000 ms becomes
	 * target 125.000.
	 */
	private void _injectAkoHistoryProbe(WebView v) {
		if (v == null) return;
		long resume = Math.max(0L, _akoExplicitResumeMs());
		double resumeSec = resume / 1000.0d;
		String js = "(function(){try{" +
			"if(window.__akoHistoryInstalled)return;window.__akoHistoryInstalled=true;" +
			"var target=" + String.format(java.util.Locale.US, "%.3f", resumeSec) + ";var tries=0;" +
			"function send(v){try{if(v&&window.AkoHistoryProgress){var p=Number(v.currentTime||0),d=Number(v.duration||0);if(isFinite(p)&&isFinite(d))AkoHistoryProgress.progress(p,d);}}catch(e){}}" +
			"function hook(){try{var v=document.querySelector('video');" +
			"if(!v){if(tries++<120)setTimeout(hook,500);return;}" +
			"if(!v.__akoHistoryHooked){v.__akoHistoryHooked=true;" +
			"v.addEventListener('timeupdate',function(){send(v);});" +
			"v.addEventListener('pause',function(){send(v);});" +
			"v.addEventListener('ended',function(){send(v);});}" +
			"if(target>=10&&!window.__akoResumeApplied){var seek=function(){try{if(isFinite(v.duration)&&v.duration>target){v.currentTime=target;window.__akoResumeApplied=true;send(v);}}catch(e){}};if(v.readyState>=1)seek();else v.addEventListener('loadedmetadata',seek,{once:true});}" +
			"send(v);setTimeout(hook,5000);}catch(e){setTimeout(hook,1000);}}" +
			"hook();}catch(e){}})();";
		try { v.evaluateJavascript(js, null); } catch (Throwable ignored) {}
	}

	private boolean _isBackBlockedByInterstitial() {
		return PlayerAdManager.isInterstitialShowing(PlayerActivity.this);
	}
	
	/**
	 * During an interstitial, Back is consumed. In local mode, key-downs for OK, Enter, play/pause
	 * and the four D-pad keys become commands for the page's AkoVipRemote. They are consumed even
	 * when the page defines no such function, and all other keys reach super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (_isBackBlockedByInterstitial() && event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;
		// Remote keys are forwarded to the local VIP player page.
		if (akoVipLocalMode && event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
			int key = event.getKeyCode();
			String cmd = "";
			if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_NUMPAD_ENTER || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) cmd = "toggle";
			else if (key == KeyEvent.KEYCODE_DPAD_LEFT) cmd = "left";
			else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) cmd = "right";
			else if (key == KeyEvent.KEYCODE_DPAD_UP) cmd = "up";
			else if (key == KeyEvent.KEYCODE_DPAD_DOWN) cmd = "down";
			if (cmd.length() > 0) {
				String js = "window.AkoVipRemote&&window.AkoVipRemote(" + JSONObject.quote(cmd) + ");";
				try { webview1.evaluateJavascript(js, null); } catch (Throwable ignored) {}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (_isBackBlockedByInterstitial() && keyCode == KeyEvent.KEYCODE_BACK) return true;
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Any error counts as not ad-free, so the entry ad is still requested.
	 */
	private boolean _isAdFreeActive() {
		try { return HostingSubscriptionManager.isAdFreeActive(this); } catch (Exception ignored) { return false; }
	}
	
	/**
	 * The checks run in order: already started; the skip_entry_interstitial extra; ad-free; an ad
	 * already requested. Otherwise one interstitial is shown, and its callback starts playback
	 * whether or not it was shown, passing the shown flag as fromAd.
	 */
	private void _requestAdsAfterConsent() {
		if (playerWebStarted) return;
		if (getIntent().getBooleanExtra("skip_entry_interstitial", false)) {
			_startPendingWebPlayback(false);
			return;
		}
		if (_isAdFreeActive()) {
			_startPendingWebPlayback(false);
			return;
		}
		if (playerEntryAdStarted || isAdShownInThisSession) return;
		playerEntryAdStarted = true;
		PlayerAdManager.showInterstitial(PlayerActivity.this, "player_entry", (shown, adUnavailable) -> {
			if (shown) isAdShownInThisSession = true;
			_startPendingWebPlayback(shown);
		});
	}
	
	/**
	 * While Alooy headers are pending, the request is only recorded, and fromAd is ORed so an
	 * earlier true survives. playerWebStarted is set before loading, so a second call does
	 * nothing. The headers are passed as a copy. If loading throws, the link is retried without
	 * headers.
	 */
	private void _startPendingWebPlayback(boolean fromAd) {
		if (playerWebStarted || isFinishing()) return;
		// لا يفتح WebView قبل اكتمال حقن Dynamic WebView Headers لروابط Alooy.
		if (akoAlooyHeadersPending) {
			akoAlooyStartDeferred = true;
			akoAlooyDeferredReturningFromAd = akoAlooyDeferredReturningFromAd || fromAd;
			return;
		}
		playerWebStarted = true;
		skipNextWebResumeReload = fromAd;
		try {
			HashMap<String, String> visibleHeaders = pendingPlaybackHeaders == null ? new HashMap<>() : new HashMap<>(pendingPlaybackHeaders);
			if (akoVipLocalMode) {
				try { linear4.setVisibility(View.GONE); } catch (Throwable ignored) {}
				_loadAkoVipLocalPage(visibleHeaders);
			} else {
				webview1.loadUrl(pendingPlaybackLink == null ? "" : pendingPlaybackLink, visibleHeaders);
			}
		} catch (Throwable ignored) {
			try { webview1.loadUrl(pendingPlaybackLink == null ? "" : pendingPlaybackLink); } catch (Throwable ignored2) {}
		}
	}
	
	private boolean _isSameOrSubHost(String host, String base) {
		if (host == null || base == null) return false;
		String h = host.trim().toLowerCase(java.util.Locale.US);
		String b = base.trim().toLowerCase(java.util.Locale.US);
		if (h.isEmpty() || b.isEmpty()) return false;
		return h.equals(b) || h.endsWith("." + b) || b.endsWith("." + h);
	}
	
	/**
	 * Does nothing outside strict mode. With the ad blocker on, it injects WebAdBlocker's script
	 * built for the reference host. Otherwise an inline script replaces window.open and removes
	 * _blank and _new targets, so those links open in this WebView, where shouldOverrideUrlLoading
	 * sees them.
	 */
	private void _injectStrictWebCleanup(WebView view) {
		if (!strictWebCleanMode || view == null) return;
		String js = webAdBlockEnabled
			? WebAdBlocker.cleanupScript(strictWebInitialHost)
			: "(function(){try{window.open=function(){return null;};document.querySelectorAll('a[target]').forEach(function(a){var t=(a.getAttribute('target')||'').toLowerCase();if(t==='_blank'||t==='_new')a.removeAttribute('target');});}catch(e){}})();";
		try { view.evaluateJavascript(js, null); } catch (Exception ignored) {}
	}

	public void _transparentStatusBar() {
		AkoWindowPolicy.hideSystemBars(this);
	}
	
	
	/**
	 * Cancels the previous task before scheduling a new one, which starts after 1 s and repeats
	 * every second. Calls from onCreate, onStart and focus changes therefore leave a single task
	 * running.
	 */
	public void _hide_navigation_bar() {
		if (t_hnav != null) t_hnav.cancel();
		t_hnav = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AkoWindowPolicy.hideSystemBars(PlayerActivity.this);
					}
				});
			}
		};
		_timer.scheduleAtFixedRate(t_hnav, 1000, 1000);
	}
	
	
	public void _setProgressBarColor(final ProgressBar _progressBar, final String _colorCode) {
		_progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor(_colorCode), PorterDuff.Mode.SRC_IN);
	}
	
	
	private String t1 = "";
	private String t2 = "";
	
	
	
	public void _Abdulrahman() {
		// Shows the blocking dialog when the ad script can't be reached.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs on a background thread with a 5 s connect timeout. A 200 response does
					// nothing, while any other code or any exception, including a timeout, posts
					// the blocking dialog to the UI thread.
					HttpURLConnection connection = (HttpURLConnection) new URL(AkoV2EndpointRegistry.routeSource("http://pagead2.googlesyndication.com/pagead/js/adsbygoogle.js")).openConnection();
					connection.setConnectTimeout(5000);
					connection.connect();
					int responseCode = connection.getResponseCode();
					if (responseCode == 200) {
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_dilogeadd();
							}
						});
					}
				}
				catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_dilogeadd();
						}
					});
				}
			}
		}).start();
		
	}
	
	
	/**
	 * The dialog cannot be cancelled, and its only button closes every activity in the task. The
	 * background colours are passed as signed ARGB ints.
	 */
	public void _dilogeadd() {
		ddd = new AlertDialog.Builder(this).create();
		View inflate = getLayoutInflater().inflate(R.layout.d_add, null);
		ddd.setView(inflate);
		ImageView img_header = inflate.findViewById(R.id.img_header);
		LinearLayout linear_bg = inflate.findViewById(R.id.linear_bg);
		TextView txt_msg = inflate.findViewById(R.id.txt_msg);
		TextView txt_title = inflate.findViewById(R.id.txt_title);
		Button okay_button = inflate.findViewById(R.id.okay_button);
		_CardView(img_header, 1, 1000, "#EEEEEE", true);
		ddd.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		txt_title.setTypeface(ArabicFont.normal(getApplicationContext()), Typeface.BOLD);
		txt_msg.setTypeface(ArabicFont.normal(getApplicationContext()), Typeface.NORMAL);
		okay_button.setTypeface(ArabicFont.normal(getApplicationContext()), Typeface.BOLD);
		okay_button.setBackground(new GradientDrawable() {
			public GradientDrawable getIns(int a, int b) {
				this.setCornerRadius(a);
				this.setColor(b);
				return this;
			}
		}.getIns(15, -15197147));
		linear_bg.setBackground(new GradientDrawable() {
			public GradientDrawable getIns(int a, int b) {
				this.setCornerRadius(a);
				this.setColor(b);
				return this;
			}
		}.getIns(15, -1118482));
		okay_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				finishAffinity();
			}
		});
		ddd.setCancelable(false);
		ddd.show();
	}
	
	
	/**
	 * Sets a rounded background and elevation. With _clickevent true, a grey ripple wraps that
	 * same drawable. Otherwise a touch listener scales the view to 0.9 on down and back to 1 on
	 * up, and returns false so normal click handling still runs.
	 */
	public void _CardView(final View _view, final double _elevation, final double _radius, final String _color, final boolean _clickevent) {
		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor(_color));
		gd.setCornerRadius((int)_radius);
		_view.setBackground(gd);
		_view.setElevation((int)_elevation);
		if (_clickevent) {
			android.content.res.ColorStateList rippleColor = new android.content.res.ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor("#9E9E9E")});
			android.graphics.drawable.RippleDrawable rd = new android.graphics.drawable.RippleDrawable(rippleColor, gd, null);
			_view.setBackground(rd);
		}
		else {
			_view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View _v, MotionEvent _event) {
					int _action = _event.getAction();
					switch (_action) {
						case MotionEvent.ACTION_DOWN : {
							ObjectAnimator scaleXDown = new ObjectAnimator();
							scaleXDown.setTarget(_view);
							scaleXDown.setPropertyName("scaleX");
							scaleXDown.setFloatValues(0.9f);
							scaleXDown.setDuration(100);
							scaleXDown.start();
							ObjectAnimator scaleYDown = new ObjectAnimator();
							scaleYDown.setTarget(_view);
							scaleYDown.setPropertyName("scaleY");
							scaleYDown.setFloatValues(0.9f);
							scaleYDown.setDuration(100);
							scaleYDown.start();
							break;
						}
						case MotionEvent.ACTION_UP : {
							ObjectAnimator scaleXUp = new ObjectAnimator();
							scaleXUp.setTarget(_view);
							scaleXUp.setPropertyName("scaleX");
							scaleXUp.setFloatValues(1f);
							scaleXUp.setDuration(100);
							scaleXUp.start();
							ObjectAnimator scaleYUp = new ObjectAnimator();
							scaleYUp.setTarget(_view);
							scaleYUp.setPropertyName("scaleY");
							scaleYUp.setFloatValues(1f);
							scaleYUp.setDuration(100);
							scaleYUp.start();
							break;
						}
					}
					return false;
				}
			});
		}
	}
	
	
	/**
	 * Message method
	 */
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * LocationX method
	 */
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	/**
	 * LocationY method
	 */
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	/**
	 * Random number method
	 */
	@Deprecated
	public int getRandom(int _min, int _max) {
		java.util.Random random = new java.util.Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	/**
	 * Get checked items in ListView method
	 */
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		android.util.SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input){
		 return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	@Deprecated
	public int getDisplayWidthPixels(){
		 return getResources().getDisplayMetrics().widthPixels;
	}
	@Deprecated
	public int getDisplayHeightPixels(){
		 return getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * The update check is posted to the decor view so it runs after the resume pass. If posting
	 * throws, it runs directly.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		try {
			getWindow().getDecorView().post(() -> PlayerUpdateManager.check(this));
		} catch (Throwable ignored) {
			PlayerUpdateManager.check(this);
		}
	}
	
	public void _YouTubefull() {
	}
	
	public void _check_player_update() {
	}
	
	
	public void _libraryAES() {
	}
	
	/**
	 * Handles fullscreen video by adding the page's custom view to the decor view, refuses popup
	 * windows in ad-block or popup-block mode, and reinjects the cleanup script while the page is
	 * loading.
	 */
	public class CustomWebClient extends WebChromeClient {
		
		private View mCustomView;
		private WebChromeClient.CustomViewCallback mCustomViewCallback;
		protected FrameLayout frame;
		private final int mOriginalOrientation;
		public CustomWebClient() {
			super();
			mOriginalOrientation = 0;
		}
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, android.os.Message resultMsg) {
			// Returning false creates no new window, which together with
			// setSupportMultipleWindows(true) refuses the page's popup.
			if (webAdBlockEnabled || _truthyExtra("block_popups")) return false;
			return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}
		@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (!webAdBlockEnabled || view == null) return;
				if (newProgress >= 5) {
					_injectStrictWebCleanup(view);
					if (newProgress == 5 || newProgress == 20 || newProgress == 50 || newProgress == 80) {
						view.postDelayed(() -> _injectStrictWebCleanup(view), 60L);
					}
				}
			}
		@Override
		public Bitmap getDefaultVideoPoster() {
			if (PlayerActivity.this == null) return null;
			return BitmapFactory.decodeResource(PlayerActivity.this.getApplicationContext().getResources(), R.drawable.video_poster);
		}
		/**
		 * If a custom view is already showing, the existing one is hidden and the new one is not
		 * added. Otherwise the view fills the decor view (-1 is match parent), landscape is
		 * requested on compact screens, and the system bars are hidden.
		 */
		@Override
		public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
			if (mCustomView != null) {
				onHideCustomView();
				return;
			}
			mCustomView = paramView;
			AkoWindowPolicy.requestOrientationIfCompact(PlayerActivity.this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mCustomViewCallback = paramCustomViewCallback;
			FrameLayout decor = (FrameLayout) getWindow().getDecorView();
			decor.addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
			AkoWindowPolicy.hideSystemBars(PlayerActivity.this);
		}
		/**
		 * Depends on mCustomViewCallback having been set by onShowCustomView. It restores the
		 * window policy, asks for landscape again, and tells WebView the custom view is gone.
		 */
		@Override
		public void onHideCustomView() {
			FrameLayout decor = (FrameLayout) getWindow().getDecorView();
			decor.removeView(this.mCustomView);
			mCustomView = null;
			AkoWindowPolicy.apply(PlayerActivity.this);
			AkoWindowPolicy.requestOrientationIfCompact(PlayerActivity.this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mCustomViewCallback.onCustomViewHidden();
			mCustomViewCallback = null;
		}
	}
	
	
	/**
	 * Cancels the three repeating tasks and saves history one more time, then leaves the exclusive
	 * session before super.onDestroy.
	 */
	protected void onDestroy() {
		if (connectionCheckTask != null) connectionCheckTask.cancel();
		if (pageLoadCheckTask != null) pageLoadCheckTask.cancel();
		if (t_hnav != null) t_hnav.cancel();
		_saveAkoWebHistory();
		PlaybackSessionManager.leaveExclusivePage(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PlayerAdManager.onHostConfigurationChanged(this);
	}

	/**
	 * Chooses between the ad blocker's rules and the older strict-mode rules for main-frame
	 * navigation, answers blocked subresources with an empty response, and injects cleanup and
	 * history scripts as pages commit and finish.
	 */
	private class CleanWebViewClient extends WebViewClient {
		/**
		 * Used only in strict mode without the ad blocker, for main-frame navigations the user
		 * started. Non-http(s) schemes are blocked. Other hosts are blocked unless the reference
		 * host is unknown, so with "site.com" a tap to "cdn.site.com" loads and one to "other.net"
		 * does not. Redirects without a gesture always pass.
		 */
		private boolean _legacyStrictNavigationBlock(Uri target, boolean hasGesture, boolean isMainFrame) {
			if (!strictWebCleanMode || webAdBlockEnabled || target == null || !isMainFrame) return false;
			if (!hasGesture) return false;
			String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase(java.util.Locale.US);
			if (!scheme.equals("http") && !scheme.equals("https")) return true;
			String host = target.getHost() == null ? "" : target.getHost().toLowerCase(java.util.Locale.US);
			if (!strictWebInitialHost.isEmpty() && !host.isEmpty() && !_isSameOrSubHost(host, strictWebInitialHost)) return true;
			return false;
		}
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			try {
				// Only subframe requests are checked. Returning the blocker's empty response
				// stands in for the real fetch.
				if (webAdBlockEnabled && request != null && !request.isForMainFrame() && WebAdBlocker.shouldBlockSubresource(request.getUrl())) return WebAdBlocker.emptyResponse();
			} catch (Throwable ignored) {}
			return super.shouldInterceptRequest(view, request);
		}
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// The overload that takes only a URL string checks it with WebAdBlocker.isAdLike.
			try { if (webAdBlockEnabled && WebAdBlocker.isAdLike(url)) return WebAdBlocker.emptyResponse(); } catch (Throwable ignored) {}
			return super.shouldInterceptRequest(view, url);
		}
		/**
		 * Returning true cancels the navigation, and false lets the WebView load it. An error in
		 * the ad-block check falls through to the older strict rule.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			if (request != null) {
				try {
					if (webAdBlockEnabled && request.isForMainFrame() && WebAdBlocker.shouldBlockTopNavigation(request.getUrl(), strictWebInitialHost, webAdBlockPageCommitted)) return true;
				} catch (Throwable ignored) {}
				if (_legacyStrictNavigationBlock(request.getUrl(), request.hasGesture(), request.isForMainFrame())) return true;
			}
			return false;
		}
		/**
		 * Used only in strict mode. http, https, about, data and blob load, and every other scheme
		 * is cancelled. If parsing throws, the navigation is allowed.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!strictWebCleanMode) return false;
			String rawUrl = url == null ? "" : url;
			try {
				Uri u = Uri.parse(rawUrl);
				if (webAdBlockEnabled && WebAdBlocker.shouldBlockTopNavigation(u, strictWebInitialHost, webAdBlockPageCommitted)) return true;
				String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(java.util.Locale.US);
				if (!(scheme.equals("http") || scheme.equals("https") || scheme.equals("about") || scheme.equals("data") || scheme.equals("blob"))) return true;
			} catch (Exception ignored) {
			}
			return false;
		}
		/**
		 * In local mode the loading panel is hidden as soon as content is visible. With the ad
		 * blocker on, cleanup runs now and again at 120 and 450 ms.
		 */
		@Override
		public void onPageCommitVisible(WebView view, String url) {
			super.onPageCommitVisible(view, url);
			if (akoVipLocalMode) { try { linear4.setVisibility(View.GONE); } catch (Throwable ignored) {} }
			if (!webAdBlockEnabled || view == null) return;
			_injectStrictWebCleanup(view);
			view.postDelayed(() -> _injectStrictWebCleanup(view), 120L);
			view.postDelayed(() -> _injectStrictWebCleanup(view), 450L);
		}
		/**
		 * Before the first commit, the reference host becomes the host of the page that finished,
		 * so after a redirect the final host is the one checked. webAdBlockPageCommitted is set on
		 * every finish whatever the mode. Cleanup is retried at 350, 1200 and 3000 ms in ad-block
		 * mode. In local mode a saved position of 10 s or more is passed to the page.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (akoVipLocalMode) { try { linear4.setVisibility(View.GONE); } catch (Throwable ignored) {} }
			if (strictWebCleanMode) {
				try {
					Uri u = Uri.parse(url == null ? "" : url);
					String h = u.getHost();
					if (h != null && !h.trim().isEmpty() && !webAdBlockPageCommitted) strictWebInitialHost = h.toLowerCase(java.util.Locale.US);
				} catch (Exception ignored) {}
			}
			webAdBlockPageCommitted = true;
			_injectStrictWebCleanup(view);
			if (webAdBlockEnabled && view != null) {
				view.postDelayed(() -> _injectStrictWebCleanup(view), 350L);
				view.postDelayed(() -> _injectStrictWebCleanup(view), 1200L);
				view.postDelayed(() -> _injectStrictWebCleanup(view), 3000L);
			}
			_injectAkoHistoryProbe(view);
			if (akoVipLocalMode && view != null) {
				long resumeMs = _akoExplicitResumeMs();
				if (resumeMs >= 10000L) {
					try { view.evaluateJavascript("try{if(window.AkoVipApplyResume)window.AkoVipApplyResume(" + resumeMs + ");}catch(e){}", null); } catch (Throwable ignored) {}
				}
			}
		}
	}
	
	/**
	 * Derives an AES key from the SHA-256 of the UTF-8 password, which is 32 bytes, and uses CBC
	 * with PKCS7 padding. Ciphertext travels as Base64 without line wraps. The log helpers print
	 * only while DEBUG_LOG_ENABLED is true.
	 */
	public static final class AESCrypt {
		
	    private static final String TAG = "AESCrypt";
	    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
	    private static final String CHARSET = "UTF-8";
	    private static final String HASH_ALGORITHM = "SHA-256";
	
	    // Toggle for more detailed error logging
	    public static boolean DEBUG_LOG_ENABLED = false;
	
	    /**
	     * Every encrypt and decrypt call uses this one IV array, so text from encrypt here
	     * decrypts only with this same IV.
	     */
	    private static final byte[] ivBytes = {
	            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
	            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	
	    /**
	     * Generates SHA256 hash of the password which is used as key
	     *
	     * @param password                  used to generated key
	     * @return         SHA256 of the password
	     */
	    private static SecretKeySpec generateKey(final String password)
	            throws NoSuchAlgorithmException, UnsupportedEncodingException {
	        final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
	        // The same password always gives the same key, and a null password throws
	        // NullPointerException at getBytes.
	        byte[] bytes = password.getBytes(CHARSET);
	        digest.update(bytes, 0, bytes.length);
	        byte[] key = digest.digest();
	        log("SHA-256 key ", key);
	
	        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
	        return secretKeySpec;
	    }
	
	
	    /**
	     * Encrypt and encode message using 256-bit AES with key generated from password.
	     *
	     *
	     * @param password                  used to generated key
	     * @param message                   the thing you want to encrypt assumed String UTF-8
	     * @return Base64 encoded CipherText
	     * @throws GeneralSecurityException if problems occur during encryption
	     */
	    public static String encrypt(final String password, final String message)
	            throws GeneralSecurityException {
	
	        try {
	            final SecretKeySpec key = generateKey(password);
	
	            log("message", message);
	
	            byte[] cipherText = encrypt(key, ivBytes, message.getBytes(CHARSET));
	
	            String encoded = Base64.encodeToString(cipherText, Base64.NO_WRAP);
	            log("Base64.NO_WRAP", encoded);
	            return encoded;
	        } catch (UnsupportedEncodingException e) {
	            if (DEBUG_LOG_ENABLED)
	                Log.e(TAG, "UnsupportedEncodingException ", e);
	            // The encoding error is wrapped so that callers handle a single checked exception
	            // type.
	            throw new GeneralSecurityException(e);
	        }
	    }
	
	    /**
	     * More generic encryption method that uses  supplied key, iv bytes and clear text
	     * and returns cipher test bytes
	     *
	     * @param key        Key used for  encryption
	     * @param ivBytes    iv used for encryption
	     * @param clearText  the thing you want to encrypt usually String UTF-8 to bytes
	     * @return encrypted bytes
	     * @throws GeneralSecurityException if problems occur during encryption
	     */
	    public static byte[] encrypt(final SecretKeySpec key, final byte[] ivBytes, final byte[] clearText)
	            throws GeneralSecurityException {
	        Cipher cipher = Cipher.getInstance(AES_MODE);
	        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
	        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
	        byte[] cipherText = cipher.doFinal(clearText);
	        log("cipherText", cipherText);
	        return cipherText;
	    }
	
	
	    /**
	     * Decrypt and decode ciphertext using 256-bit AES with key generated from password
	     *
	     * @param password                  used to generated key
	     * @param base64EncodedCipherText the encrypted message encoded with base64
	     * @return message in Plain text (String UTF-8)
	     * @throws GeneralSecurityException if there's an issue decrypting
	     */
	    public static String decrypt(final String password, String base64EncodedCipherText)
	            throws GeneralSecurityException {
	
	        try {
	            final SecretKeySpec key = generateKey(password);
	
	            log("base64EncodedCipherText", base64EncodedCipherText);
	
	            // Input that is not valid Base64 throws IllegalArgumentException here, which is
	            // not a GeneralSecurityException.
	            byte[] decodedCipherText = Base64.decode(base64EncodedCipherText, Base64.NO_WRAP);
	            log("decodedCipherText", decodedCipherText);
	
	            byte[] decryptedBytes = decrypt(key, ivBytes, decodedCipherText);
	            log("decryptedBytes", decryptedBytes);
	
	
	            String message = new String(decryptedBytes, CHARSET);
	            log("message", message);
	            return message;
	        } catch (UnsupportedEncodingException e) {
	            if (DEBUG_LOG_ENABLED)
	                Log.e(TAG, "UnsupportedEncodingException ", e);
	            throw new GeneralSecurityException(e);
	        }
	    }
	
	    /**
	     * More generic decryption method that uses supplied key, iv bytes and clear text
	     * and returns plain text clear bytes
	     *
	     * @param key              Key used for  decryption
	     * @param ivBytes          iv used for decryption
	     * @param cipherText the encrypted message (was encoded with base64)
	     * @return message in Plain text (String UTF-8)
	     * @throws GeneralSecurityException if there's an issue decrypting
	     */
	    public static byte[] decrypt(final SecretKeySpec key, final byte[] ivBytes, final byte[] cipherText)
	            throws GeneralSecurityException {
	
	        Cipher cipher = Cipher.getInstance(AES_MODE);
	        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
	        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
	
	        // A wrong password or damaged ciphertext can fail here in the padding check.
	        byte[] decryptedBytes = cipher.doFinal(cipherText);
	        log("decryptedBytes", decryptedBytes);
	
	        return decryptedBytes;
	    }
	
	
	    private static void log(String what, byte[] bytes) {
	        if (DEBUG_LOG_ENABLED)
	            Log.d(TAG, what + "[" + bytes.length + "] [" + bytesToHex(bytes) + "]");
	    }
	
	    private static void log(String what, String value) {
	        if (DEBUG_LOG_ENABLED)
	            Log.d(TAG, what + "[" + value.length() + "] [" + value + "]");
	    }
	    /**
	     * Each byte becomes two uppercase hex digits, for example {0x0A, 0xFF} becomes "0AFF".
	     */
	    private static String bytesToHex(byte[] bytes) {
	        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	        char[] hexChars = new char[bytes.length * 2];
	        for (int j = 0; j < bytes.length; j++) {
	            int v;
	            v = bytes[j] & 0xFF;
	            hexChars[j * 2] = hexArray[v >>> 4];
	            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	        }
	        return new String(hexChars);
	    }
	
	    /**
	     * The private constructor keeps this class to static use only.
	     */
	    private AESCrypt() {
	    }
	}
	/**
	 * On failure the error message is shown as a toast, and the method returns the previous value
	 * of decryptData, which is "" if no decryption has succeeded yet, because the field is not
	 * cleared.
	 */
	public String _decryptAES(final String _password, final String _base64EncodedCipherText) {
		try {
			decryptData = AESCrypt.decrypt(_password, _base64EncodedCipherText);
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), e.getMessage());
		}
		return decryptData;
	}
	

}
