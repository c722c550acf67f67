/*
 * Picks, once per launch, the screen that should handle the incoming intent, starts it and then
 * finishes itself. onCreate sends YouTube and player-13 requests straight to PlayActivity.
 * Otherwise it shows the splash layout, waits for the ad startup step unless an ad-free
 * subscription is active, and then calls initializeLogic. initializeLogic, _market and _tvbox
 * check the extras in a fixed order (download_link, link_server, url, then the data URI or
 * extra_key) and the "player" code to choose the target activity. Some player codes first fetch a
 * page or config over HTTP and pull out a stream address on a background thread.
 */
package com.caldetix.pro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Holds no state across launches: every routing path ends in finish() or finishAffinity(), except
 * the paths that only show a toast or the store dialog. The view and preference fields are filled
 * by initialize(), so they are null until the splash layout has been set.
 */
public class SplashScreenActivity extends AppCompatActivity {
	
	/**
	 * Runs the delayed hand-off to ListviweActivity on its own background thread, so that
	 * TimerTask must hop back with runOnUiThread before it starts an activity.
	 */
	private Timer _timer = new Timer();
	
	private String cookie = "";
	private String accessToken = "";
	private String accessTokenError = "";
	private String ProjectID = "";
	private HashMap<String, Object> notification_Map = new HashMap<>();
	private String onSuccess = "";
	private String onError = "";
	private String decryptData = "";
	
	private LinearLayout linear1;
	private LinearLayout linear2;
	private LinearLayout linear8;
	private ImageView imageview1;
	private ProgressBar progressbar2;
	private LinearLayout linear3;
	private LinearLayout linear11;
	private ProgressBar progressbar1;
	/**
	 * Preference file "s". Player code 10 writes the user agent, referer, origin and cookie here,
	 * because ViewActivity is launched without those values as extras.
	 */
	private SharedPreferences requestPrefs;
	/**
	 * Preference file "store". Its "store" key is written in initializeLogic and then read to
	 * choose between _market, _tvbox and the default routing.
	 */
	private SharedPreferences store;
	private AlertDialog yacin_loading;
	/**
	 * Preference file "enc1". Receives the AES-decrypted value under key "ha" at the start of
	 * initializeLogic.
	 */
	private SharedPreferences encPrefs;
	
	/**
	 * Shared by many routing branches. Only one branch runs per launch, so extras from one branch
	 * never mix with those of another.
	 */
	private Intent launchIntent = new Intent();
	private Intent play = new Intent();
	/**
	 * Kept as a field so onBackPressed can cancel the pending 2800 ms hand-off. It stays null on
	 * every path that routes at once.
	 */
	private TimerTask splashTask;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		// Starts empty, and the try block below fills it from the first non-blank source.
		String _bootUrl = "";

		// Looks for the target address in the "url" extra, then the "link" extra, then the
		// intent's data URI. Any Throwable is swallowed, so a failure leaves whatever value was
		// found last.
		try {
			_bootUrl = getIntent().getStringExtra("url");
			if (_bootUrl == null || _bootUrl.trim().isEmpty()) {
				_bootUrl = getIntent().getStringExtra("link");
			}
			if ((_bootUrl == null || _bootUrl.trim().isEmpty()) && getIntent().getData() != null) {
				_bootUrl = getIntent().getData().toString();
			}
		} catch (Throwable ignored) {}

		// This check runs before setContentView, so YouTube and player-13 launches never show the
		// splash layout, the ad step or Firebase init. An intent that counts as player 13 but
		// carries a non-YouTube address keeps its URL unchanged.
		if (PlayerRouteUtils.isPlayer13(getIntent())
				|| YouTubeUrlHelper.isYouTubeUrl(_bootUrl)) {
			if (YouTubeUrlHelper.isYouTubeUrl(_bootUrl)) {
				// Only YouTube addresses are rewritten into the player-13 form. A plain player-13
				// intent passes its address through as-is.
				_bootUrl = YouTubeUrlHelper.normalizeForPlayer13(_bootUrl);
			}
			android.content.Intent _yt = new android.content.Intent(this, PlayActivity.class);
			// Copies every incoming extra first, so the url, link and player values put afterwards
			// replace any copied ones with the same keys.
			PlayerRouteUtils.copyAll(getIntent(), _yt);
			// A null boot URL is sent as an empty string, so PlayActivity always receives a
			// non-null "url" and "link".
			_yt.putExtra("url", _bootUrl == null ? "" : _bootUrl);
			_yt.putExtra("link", _bootUrl == null ? "" : _bootUrl);
			_yt.putExtra("player", "13");
			_yt.putExtra("force_play_activity", true);
			_yt.putExtra("force_player_13", true);
			// The first channel image found in the incoming intent is attached under the image
			// keys that PlayerRouteUtils defines.
			PlayerRouteUtils.putImageAliases(_yt, PlayerRouteUtils.firstChannelImage(getIntent()));
			startActivity(_yt);
			// The return is needed because the rest of onCreate would otherwise inflate the splash
			// and start routing a second time.
			finish();
			return;
		}

		// The layout must be inflated before initialize(), since findViewById returns null for
		// views that are not yet in the content view.
		setContentView(R.layout.splash_screen);
		initialize(_savedInstanceState);
		// Firebase is set up before any routing, because routing can start synchronously in
		// initializeLogic on the ad-free path.
		FirebaseApp.initializeApp(this);
		// With an active ad-free subscription, routing starts at once. Otherwise initializeLogic
		// runs only when AdsStartupManager calls back, and the callback's argument is ignored.
		if (HostingSubscriptionManager.isAdFreeActive(this)) {
			initializeLogic();
		} else {
			AdsStartupManager.ensureReady(this, x -> initializeLogic());
		}
	}
	
	/**
	 * Binds the splash views and opens the three private preference files. The caller must run it
	 * after setContentView and before initializeLogic, because the routing branches hide linear1
	 * and read requestPrefs.
	 */
	private void initialize(Bundle _savedInstanceState) {
		linear1 = (LinearLayout) findViewById(R.id.linear1);
		linear2 = (LinearLayout) findViewById(R.id.linear2);
		linear8 = (LinearLayout) findViewById(R.id.linear8);
		imageview1 = (ImageView) findViewById(R.id.imageview1);
		progressbar2 = (ProgressBar) findViewById(R.id.progressbar2);
		linear3 = (LinearLayout) findViewById(R.id.linear3);
		linear11 = (LinearLayout) findViewById(R.id.linear11);
		progressbar1 = (ProgressBar) findViewById(R.id.progressbar1);
		requestPrefs = getSharedPreferences("s", MODE_PRIVATE);
		store = getSharedPreferences("store", MODE_PRIVATE);
		encPrefs = getSharedPreferences("enc1", MODE_PRIVATE);
	}
	
	private void initializeLogic() {
		// Decrypts a built-in ciphertext with _decryptAES and stores the result in enc1 under
		// "ha". If decryption fails, _decryptAES returns the previous decryptData value, which is
		// "" on the first call.
		encPrefs.edit().putString("ha", _decryptAES("setData_key\"enc\"", "ho2FU9/AD6NAJ7vOSZZnQO0AVQjJ/48YKh9i1AQ7/3PSpMPeIp7K1EJAFBMh6xSkeIJ3RsQKcXlhZYcCiAGViw==")).commit();
		// commit() writes synchronously, so the getString("store") checks below read this value,
		// not an older one.
		store.edit().putString("store", "tvbo").commit();
		/* Players 11 and 8 go straight to PlayActivity. */
		String _routePlayer = PlayerRouteUtils.readPlayer(getIntent());
		// String.valueOf turns a missing "player" extra into the text "null", not a null
		// reference. The equals checks below are then simply false and cannot throw.
		String _sealedPlayer = getIntent() == null ? "" : String.valueOf(getIntent().getStringExtra("player"));
		// Player 11 is accepted from either the route helper or the raw "player" extra, and it
		// skips the store and extra checks below.
		if ("11".equals(_routePlayer) || "11".equals(_sealedPlayer)) {
			android.content.Intent _yt = new android.content.Intent(this, PlayActivity.class);
			PlayerRouteUtils.copyAll(getIntent(), _yt);
			_yt.putExtra("player", "11");
			_copyProtectionExtras(_yt);
			startActivity(_yt);
			finish();
			return;
		}
		// Player 8 differs from player 11 only by the player8_internal flag, which tells
		// PlayActivity to handle the source itself.
		if ("8".equals(_routePlayer) || "8".equals(_sealedPlayer)) {
			android.content.Intent _st = new android.content.Intent(this, PlayActivity.class);
			PlayerRouteUtils.copyAll(getIntent(), _st);
			_st.putExtra("player", "8");
			_st.putExtra("player8_internal", true);
			_copyProtectionExtras(_st);
			startActivity(_st);
			finish();
			return;
		}
		// Chooses the routing variant from the "store" preference. _market adds an installer
		// check, _tvbox has none, and the nested else below is the default routing.
		if (store.getString("store", "").equals("market")) {
			_market();
		}
		else {
			if (store.getString("store", "").equals("tvbox")) {
				_tvbox();
			}
			else {
				// Precedence is download_link, then link_server, then url. When several are
				// present, only the first one is used.
				if (getIntent().getStringExtra("download_link")==null) {
					if (getIntent().getStringExtra("link_server")==null) {
						if (getIntent().getStringExtra("url")==null) {
							Intent _intent = getIntent();
							Uri data = _intent.getData();
							String _extraValue = null;

							if (data != null) {
								_extraValue = data.toString();
							}
							// A string extra_key replaces the data URI, even when that URI is
							// present.
							if (_intent.hasExtra("extra_key")) {
								_extraValue = _intent.getStringExtra("extra_key");
							}

							// With nothing to open, the splash stays visible for 2800 ms and then
							// gives way to the channel list with a fade.
							if (_extraValue == null || _extraValue.isEmpty()) {
								splashTask = new TimerTask() {
									@Override
									public void run() {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Intent intent = new Intent(SplashScreenActivity.this, ListviweActivity.class);
												// The protection and header extras are forwarded
												// even on this plain launch, so values such as
												// adblock reach the list screen.
												_copyProtectionExtras(intent);
												startActivity(intent);
												overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
												finish();
											}
										});
									}
								};
								_timer.schedule(splashTask, 2800);
							}
							else {
								// The extra_key text, or the data URI text, is passed on unchanged
								// as "data". No protection extras are added on this path.
								Intent intentValue = new Intent(this, DataActivity.class);
								intentValue.putExtra("data", _extraValue);
								startActivity(intentValue);
								finish();
							}
						}
						else {
							// The remaining branches key on the raw "player" extra; the url extra
							// is known to be non-null here. Codes 1 and 22 copy every incoming
							// extra before the explicit puts, so unknown extras also reach
							// PlayActivity.
							if ("1".equals(getIntent().getStringExtra("player")) || "22".equals(getIntent().getStringExtra("player"))) {
								linear1.setVisibility(View.GONE);
								launchIntent.setClass(getApplicationContext(), PlayActivity.class);
								PlayerRouteUtils.copyAll(getIntent(), launchIntent);
								launchIntent.putExtra("player", getIntent().getStringExtra("player"));
								launchIntent.putExtra("url", getIntent().getStringExtra("url"));
								launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
								// The incoming key is lowercase "useragent", but PlayActivity is
								// sent "userAgent". The same renaming appears in every
								// PlayActivity branch.
								launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
								launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
								launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
								launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
								launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
								launchIntent.putExtra("name", "user");

								// Runs after the explicit puts, so any listed key with a non-blank
								// incoming value, such as "referer" or "cookie", overwrites what
								// was set above.
								_copyProtectionExtras(launchIntent);
								startActivity(launchIntent);
								finish();
							}
							else {
								if ("2".equals(getIntent().getStringExtra("player"))) {
									linear1.setVisibility(View.GONE);
									launchIntent.setClass(getApplicationContext(), PlayActivity.class);
									// Code 2 is turned into the player name "drm", unlike codes 4,
									// 5 and 7, which pass their number through.
									launchIntent.putExtra("player", "drm");
									launchIntent.putExtra("url", getIntent().getStringExtra("url"));
									launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
									launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
									launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
									launchIntent.putExtra("name", "user");
									launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
									launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
									launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));

									_copyProtectionExtras(launchIntent);
									startActivity(launchIntent);
									finish();
								}
								else {
									if ("3".equals(getIntent().getStringExtra("player"))) {
										linear1.setVisibility(View.GONE);
										// PlayerActivity reads the address from "link", not "url",
										// and receives no header extras apart from those added by
										// _copyProtectionExtras.
										launchIntent.setClass(getApplicationContext(), PlayerActivity.class);
										launchIntent.putExtra("link", getIntent().getStringExtra("url"));

										_copyProtectionExtras(launchIntent);
										startActivity(launchIntent);
										finish();
									}
									else {
										if ("4".equals(getIntent().getStringExtra("player"))) {
											linear1.setVisibility(View.GONE);
											launchIntent.setClass(getApplicationContext(), PlayActivity.class);
											launchIntent.putExtra("player", getIntent().getStringExtra("player"));
											launchIntent.putExtra("url", getIntent().getStringExtra("url"));
											launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
											launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
											launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
											launchIntent.putExtra("name", "user");
											launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
											launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
											launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));

											_copyProtectionExtras(launchIntent);
											startActivity(launchIntent);
											finish();
										}
										else {
											if ("5".equals(getIntent().getStringExtra("player"))) {
												linear1.setVisibility(View.GONE);
												launchIntent.setClass(getApplicationContext(), PlayActivity.class);
												launchIntent.putExtra("player", getIntent().getStringExtra("player"));
												launchIntent.putExtra("url", getIntent().getStringExtra("url"));
												launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
												launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
												launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
												launchIntent.putExtra("name", "user");
												launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
												launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
												launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));

												_copyProtectionExtras(launchIntent);
												startActivity(launchIntent);
												finish();
											}
											else {
												if ("6".equals(getIntent().getStringExtra("player"))) {
													linear1.setVisibility(View.GONE);
													launchIntent.setClass(getApplicationContext(), PlayActivity.class);
													/* Player 6 is played as player 18. */
													launchIntent.putExtra("player", "18");
													launchIntent.putExtra("url", getIntent().getStringExtra("url"));
													// Referer and origin are blanked for player 6.
													// _copyProtectionExtras can still put the incoming
													// referer or origin back when it is non-blank: an
													// incoming referer "r" ends up as "r", and a blank
													// one stays "".
													launchIntent.putExtra("referer", "");
													launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
													launchIntent.putExtra("origin", "");
													launchIntent.putExtra("name", "user");
													launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
													launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
													launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));

													_copyProtectionExtras(launchIntent);
													startActivity(launchIntent);
													finish();
												}
												else {
													if ("7".equals(getIntent().getStringExtra("player"))) {
														linear1.setVisibility(View.GONE);
														launchIntent.setClass(getApplicationContext(), PlayActivity.class);
														launchIntent.putExtra("player", getIntent().getStringExtra("player"));
														launchIntent.putExtra("url", getIntent().getStringExtra("url"));
														launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
														launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
														launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
														launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
														launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
														launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
														launchIntent.putExtra("name", "user");

														_copyProtectionExtras(launchIntent);
														startActivity(launchIntent);
														finish();

													}
													else {
														if ("9".equals(getIntent().getStringExtra("player"))) {
															linear1.setVisibility(View.GONE);
																// Player 9 resolves the real stream from a web page.
																// The request runs on OkHttp's background thread,
																// and every UI action in the callback is posted back
																// with runOnUiThread.
																okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
																// FORCE_NETWORK skips the HTTP cache, so the scrape
																// always sees the live page. The user agent and
																// Accept header are fixed instead of taken from the
																// intent.
																Request request = AkoV3Auth.routedRequest(getIntent().getStringExtra("url").toString())
																		.cacheControl(CacheControl.FORCE_NETWORK)
																		.addHeader("User-Agent", "okhttp/3.14.9")
																		.addHeader("Accept", "text/html")
																		.build();
																client.newCall(request).enqueue(new okhttp3.Callback() {
																	@Override
																	public void onFailure(okhttp3.Call call, java.io.IOException e) {
																		e.printStackTrace();
																		runOnUiThread(new Runnable() {
																			@Override
																			public void run() {
																				Toast.makeText(getApplicationContext(), "Connection failed.", Toast.LENGTH_LONG).show();
																			}
																		});
																	}

																	@Override
																	public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
																		// A non-2xx status is shown as a toast and the
																		// response is closed. No activity is started, so the
																		// splash stays open.
																		if (!response.isSuccessful()) {
																			runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					Toast.makeText(getApplicationContext(), "Unexpected server response: " + response.code(), Toast.LENGTH_LONG).show();
																				}
																			});
																			response.close();
																			return;
																		}
																		try {
																			if (response.body() == null) {
																				runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						Toast.makeText(getApplicationContext(), "The page is empty.", Toast.LENGTH_LONG).show();
																					}
																				});
																				return;
																			}
																			// The body is read once as a string and passed, with
																			// the final URL after redirects, to AkoApiCrypto,
																			// which decides whether it needs decrypting.
																			String html = AkoApiCrypto.decryptIfNeeded(response.request().url().toString(), response.body().string());
																			// Turns JSON-escaped slashes "\/" into "/" and HTML
																			// "&amp;" into "&", so addresses inside scripts and
																			// attributes match the patterns and keep their query
																			// strings.
																			html = html.replace("\\/", "/").replace("&amp;", "&");
																			// A one-element array, because the Runnable below
																			// can only capture effectively final locals.
																			final String[] foundLink = {""};

																			// Extensions are searched in this order, and the
																			// first one that gives any match wins. A page with a
																			// video tag pointing to an .m3u8 and a script line
																			// file: '...mp4' yields the mp4, because the mp4
																			// pass runs first.
																			String[] extensions = {"mp4", "m3u8", "mpd", "mp3"};
																			for (String ext : extensions) {
																				// Tag-attribute patterns for source, video and audio
																				// elements. Group 1 is the quoted address ending in
																				// the extension, with an optional query string.
																				String[] patterns = {
																					"<source[^>]+src=[\"']([^\"']+\\." + ext + "(?:\\?[^\"']*)?)[\"']",
																					"<video[^>]+src=[\"']([^\"']+\\." + ext + "(?:\\?[^\"']*)?)[\"']",
																					"<audio[^>]+src=[\"']([^\"']+\\." + ext + "(?:\\?[^\"']*)?)[\"']"
																				};
																				for (String pat : patterns) {
																					java.util.regex.Matcher m = java.util.regex.Pattern.compile(pat, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
																					if (m.find()) { foundLink[0] = m.group(1); break; }
																				}
																				if (!foundLink[0].equals("")) break;

																				// Player-config style assignments such as file:
																				// '...' or src = "...". These are tried only after
																				// the tag patterns found nothing for this extension.
																				String[] jwPatterns = {
																					"file\\s*[:=]\\s*[\"']([^\"']+\\." + ext + "(?:\\?[^\"']*)?)[\"']",
																					"src\\s*[:=]\\s*[\"']([^\"']+\\." + ext + "(?:\\?[^\"']*)?)[\"']"
																				};
																				for (String pat : jwPatterns) {
																					java.util.regex.Matcher m = java.util.regex.Pattern.compile(pat, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
																					if (m.find()) { foundLink[0] = m.group(1); break; }
																				}
																				if (!foundLink[0].equals("")) break;

																				// Any bare absolute http or https address ending in
																				// the extension. group() takes the whole match
																				// because the pattern has no capture group.
																				java.util.regex.Matcher absMatcher = java.util.regex.Pattern.compile("https?://[^\\s\"'<>]+\\." + ext + "(?:\\?[^\\s\"'<>]*)?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
																				if (absMatcher.find()) { foundLink[0] = absMatcher.group(); break; }

																				// A protocol-relative "//host/path.ext" is given an
																				// "https:" prefix.
																				java.util.regex.Matcher protoMatcher = java.util.regex.Pattern.compile("//[^\\s\"'<>]+\\." + ext + "(?:\\?[^\\s\"'<>]*)?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
																				if (protoMatcher.find()) { foundLink[0] = "https:" + protoMatcher.group(); break; }

																				// A root-relative "/path.ext" is last. It also
																				// matches inside longer addresses, which is why it
																				// runs after the absolute and protocol-relative
																				// searches.
																				java.util.regex.Matcher relMatcher = java.util.regex.Pattern.compile("/[^\\s\"'<>]+\\." + ext + "(?:\\?[^\\s\"'<>]*)?", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
																				if (relMatcher.find()) {
																					String relPath = relMatcher.group();
																					try {
																						android.net.Uri baseUri = android.net.Uri.parse(getIntent().getStringExtra("url"));
																						String scheme = baseUri.getScheme();
																						String host = baseUri.getHost();
																						if (scheme != null && host != null) {
																							foundLink[0] = scheme + "://" + host + relPath;
																						} else {
																							foundLink[0] = relPath;
																						}
																					} catch (Exception e) {
																						foundLink[0] = relPath;
																					}
																					break;
																				}
																			}

																			if (!foundLink[0].equals("")) {
																				runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
																						intent.putExtra("url", foundLink[0]);
																						// The scraped link is played with the same fixed
																						// user agent used to fetch the page. Origin, cookie
																						// and drm are sent empty.
																						intent.putExtra("userAgent", "okhttp/3.14.9");
																						intent.putExtra("referer", getIntent().getStringExtra("referer"));
																						intent.putExtra("logo", getIntent().getStringExtra("logo"));
																						intent.putExtra("origin", "");
																						intent.putExtra("cookie", "");
																						intent.putExtra("player", "9");
																						intent.putExtra("drm", "");
																						intent.putExtra("name", "user");

																						_copyProtectionExtras(intent);
																						startActivity(intent);
																						finish();
																					}
																				});
																			}
																			else {
																				runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						Toast.makeText(getApplicationContext(), "No mp4, m3u8, mpd, or mp3 link was found.", Toast.LENGTH_LONG).show();
																					}
																				});
																			}
																		} catch (Exception e) {
																			e.printStackTrace();
																			runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					Toast.makeText(getApplicationContext(), "An error occurred while processing the page.", Toast.LENGTH_LONG).show();
																				}
																			});
																		}
																	}
																});
														}
														else {
															// Player 10 opens ViewActivity with the incoming
															// "name" as the title. Headers travel through
															// requestPrefs rather than extras.
															if ("10".equals(getIntent().getStringExtra("player"))) {
																linear1.setVisibility(View.GONE);
																launchIntent.setClass(getApplicationContext(), ViewActivity.class);
																launchIntent.putExtra("title", getIntent().getStringExtra("name"));
																launchIntent.putExtra("url", getIntent().getStringExtra("url"));
																launchIntent.putExtra("player", "10");
																// Each header is written with its own synchronous
																// commit(), so all four are on disk before
																// ViewActivity starts.
																requestPrefs.edit().putString("useragent", getIntent().getStringExtra("useragent")).commit();
																requestPrefs.edit().putString("referer", getIntent().getStringExtra("referer")).commit();
																requestPrefs.edit().putString("origin", getIntent().getStringExtra("origin")).commit();
																requestPrefs.edit().putString("cookie", getIntent().getStringExtra("cookie")).commit();
																_copyProtectionExtras(launchIntent);
																startActivity(launchIntent);
																finish();
															}
															else {
																// Player 18 first downloads a JSON config naming the
																// headers and key needed to decode the stream API,
																// and only then requests the incoming url.
																if ("18".equals(getIntent().getStringExtra("player"))) {
																	linear1.setVisibility(View.GONE);
																	launchIntent.setClass(getApplicationContext(), PlayActivity.class);

																	String playerType = getIntent().getStringExtra("player");

																	if (playerType != null && playerType.equals("18")) {

																		// The config address comes from the endpoint
																		// registry under a fixed name. RequestNetwork
																		// delivers its result to the listener below.
																		String url = AkoV2EndpointRegistry.gateway("yacine_live_config");

																		RequestNetwork net = new RequestNetwork(this);

																		net.startRequestNetwork(
																				"GET",
																				url,
																				"",
																				new RequestNetwork.RequestListener() {

																					@Override
																					public void onResponse(String tag, String response, HashMap<String, Object> headers) {

																						try {

																							// Expects an object "player18" with user_agent,
																							// accept, time_header and key_prefix. A missing
																							// field throws JSONException, which the outer catch
																							// shows as "CONFIG ERROR".
																							JSONObject config = new JSONObject(response)
																									.getJSONObject("player18");

																							String conf_user_agent = config.getString("user_agent");
																							String conf_accept = config.getString("accept");
																							String conf_time_header = config.getString("time_header");
																							String conf_key_prefix = config.getString("key_prefix");

																							OkHttpClient client = new OkHttpClient();

																							// The config's user agent and Accept values are
																							// sent, and the cache is skipped so the time header
																							// is fresh.
																							Request request = AkoV3Auth.routedRequest(getIntent().getStringExtra("url"))
																									.cacheControl(CacheControl.FORCE_NETWORK)
																									.addHeader("User-Agent", conf_user_agent)
																									.addHeader("Accept", conf_accept)
																									.build();

																							client.newCall(request).enqueue(new okhttp3.Callback() {

																								@Override
																								public void onFailure(okhttp3.Call call, IOException e) {
																									e.printStackTrace();
																									runOnUiThread(() ->
																											Toast.makeText(getApplicationContext(), "API connection failed.", Toast.LENGTH_LONG).show());
																								}

																								@Override
																								public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {

																									// On a non-2xx reply the response is left unread and
																									// only a toast is shown.
																									if (!response.isSuccessful()) {
																										runOnUiThread(() ->
																												Toast.makeText(getApplicationContext(), "Invalid API response.", Toast.LENGTH_LONG).show());
																										return;
																									}

																									try {

																										// After optional decryption, the body is expected to
																										// hold Base64 text.
																										String encrypted = AkoApiCrypto.decryptIfNeeded(response.request().url().toString(), response.body().string());

																										// The XOR key is key_prefix followed by the value of
																										// the response header named in the config. With
																										// prefix "k" and header value "17" the key is "k17".
																										// A missing header adds the text "null".
																										String timeHeader = response.headers().get(conf_time_header);
																										String securityKey = conf_key_prefix + timeHeader;

																										byte[] decoded = Base64.decode(encrypted, Base64.DEFAULT);
																										// Base64 is decoded to bytes and read as US-ASCII,
																										// so each byte becomes one char before the XOR.
																										String base64Decoded = new String(decoded, StandardCharsets.US_ASCII);

																										// XOR the decoded payload with the prefix + time header key
																										StringBuilder builder = new StringBuilder();
																										// The key repeats over the payload: char i is XORed
																										// with key char i % keyLength. With the 3-char key
																										// "k17", index 4 uses key index 1, the '1'. An empty
																										// key makes the modulo throw ArithmeticException,
																										// which ends in the processing-error toast.
																										for (int i = 0; i < base64Decoded.length(); i++) {
																											char charFromEncoded = base64Decoded.charAt(i);
																											char charFromKey = securityKey.charAt(i % securityKey.length());
																											builder.append((char) (charFromEncoded ^ charFromKey));
																										}

																										String finalJsonData = builder.toString();
																										JSONObject json = new JSONObject(finalJsonData);

																										if (json.has("data")) {

																											// Only the first element of the "data" array is
																											// used. Its url, user_agent and referer replace the
																											// incoming values for playback.
																											JSONObject data = json.getJSONArray("data").getJSONObject(0);

																											String streamUrl = data.getString("url");
																											String userAgent = data.getString("user_agent");
																											String referer = data.getString("referer");

																											// The launch is posted to the UI thread because
																											// OkHttp calls onResponse on a worker thread.
																											runOnUiThread(() -> {

																												Intent intent = new Intent(getApplicationContext(), PlayActivity.class);

																												intent.putExtra("url", streamUrl);
																												intent.putExtra("userAgent", userAgent);
																												intent.putExtra("referer", referer);
																												intent.putExtra("origin", getIntent().getStringExtra("origin"));
																												intent.putExtra("cookie", getIntent().getStringExtra("cookie"));
																												intent.putExtra("drm", getIntent().getStringExtra("drm"));
																												intent.putExtra("logo", getIntent().getStringExtra("logo"));
																												intent.putExtra("name", "user");
																												intent.putExtra("player", "18");

																												_copyProtectionExtras(intent);
																												startActivity(intent);
																												finish();

																											});

																										} else {
																											runOnUiThread(() -> Toast.makeText(getApplicationContext(), "Received data is invalid.", Toast.LENGTH_LONG).show());
																										}

																									} catch (Exception e) {
																										e.printStackTrace();
																										runOnUiThread(() -> Toast.makeText(getApplicationContext(), "An error occurred while processing data.", Toast.LENGTH_LONG).show());
																									}
																								}
																							});

																						} catch (Exception e) {
																							e.printStackTrace();
																							runOnUiThread(() ->
																									Toast.makeText(getApplicationContext(), "CONFIG ERROR: " + e.toString(), Toast.LENGTH_LONG).show());
																						}
																					}

																					@Override
																					public void onErrorResponse(String tag, String message) {
																						runOnUiThread(() ->
																								Toast.makeText(getApplicationContext(), "FAILED TO LOAD CONFIG ❌\n" + message, Toast.LENGTH_LONG).show());
																					}
																				}
																		);

																	} else if (playerType != null && playerType.equals("7")) {

																	}
																	else {
																		Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
																		intent.putExtra("player", playerType);
																		intent.putExtra("url", getIntent().getStringExtra("url"));
																		intent.putExtra("referer", getIntent().getStringExtra("referer"));
																		intent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
																		intent.putExtra("origin", getIntent().getStringExtra("origin"));
																		intent.putExtra("cookie", getIntent().getStringExtra("cookie"));
																		intent.putExtra("drm", getIntent().getStringExtra("drm"));
																		intent.putExtra("logo", getIntent().getStringExtra("logo"));
																		intent.putExtra("name", "user");

																		_copyProtectionExtras(intent);
																		startActivity(intent);
																		finish();
																	}

																} else {
																	// Player 19 scrapes the page at url using the
																	// caller's own headers, and uses a generic pattern
																	// list instead of the per-extension search of player
																	// 9.
																	if ("19".equals(getIntent().getStringExtra("player"))) {
																		linear1.setVisibility(View.GONE);
																		final String pageUrl = getIntent().getStringExtra("url");
																		// A missing or empty page address is reported with a
																		// toast, and no request is made.
																		if (pageUrl == null || pageUrl.equals("")) {
																			showMessage("Player page URL was not found.");
																		} else {
																			// Redirects, including http to https switches, are
																			// followed, and a failed connection is retried once
																			// by OkHttp's own rule.
																			okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder()
																					.followRedirects(true)
																					.followSslRedirects(true)
																					.retryOnConnectionFailure(true)
																					.build();
																			Request.Builder request = AkoV3Auth.routedRequest(pageUrl);
																			// The user agent falls back to "Mozilla/5.0" when
																			// none is given. Referer, Origin and Cookie are sent
																			// only when non-empty.
																			if (getIntent().getStringExtra("useragent") != null && !getIntent().getStringExtra("useragent").equals("")) {
																				request.addHeader("User-Agent", getIntent().getStringExtra("useragent"));
																			} else {
																				request.addHeader("User-Agent", "Mozilla/5.0");
																			}
																			if (getIntent().getStringExtra("referer") != null && !getIntent().getStringExtra("referer").equals("")) {
																				request.addHeader("Referer", getIntent().getStringExtra("referer"));
																			}
																			if (getIntent().getStringExtra("origin") != null && !getIntent().getStringExtra("origin").equals("")) {
																				request.addHeader("Origin", getIntent().getStringExtra("origin"));
																			}
																			if (getIntent().getStringExtra("cookie") != null && !getIntent().getStringExtra("cookie").equals("")) {
																				request.addHeader("Cookie", getIntent().getStringExtra("cookie"));
																			}
																			request.addHeader("Accept", "*/*");
																			request.addHeader("Connection", "keep-alive");
																			client.newCall(request.build()).enqueue(new okhttp3.Callback() {
																				@Override
																				public void onFailure(okhttp3.Call call, java.io.IOException e) {
																					runOnUiThread(new Runnable() {
																						@Override
																						public void run() {
																							showMessage("Connection failed.");
																						}
																					});
																				}
																				@Override
																				public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
																					try {
																						if (!response.isSuccessful()) {
																							runOnUiThread(new Runnable() {
																								@Override
																								public void run() {
																									showMessage("Page loading failed: " + response.code());
																								}
																							});
																							response.close();
																							return;
																						}
																						if (response.body() == null) {
																							runOnUiThread(new Runnable() {
																								@Override
																								public void run() {
																									showMessage("The page is empty.");
																								}
																							});
																							return;
																						}
																						String html = AkoApiCrypto.decryptIfNeeded(response.request().url().toString(), response.body().string());
																						html = html.replace("\\/", "/").replace("&amp;", "&");
																						String direct = "";
																						// Patterns are tried in this order, and only the
																						// first one that matches anywhere is used. The last
																						// two wrap the whole address in group 1; group 2 is
																						// only the extension.
																						String[] regexes = {
																							"<source[^>]+src=[\"']([^\"']+)[\"']",
																							"<video[^>]+src=[\"']([^\"']+)[\"']",
																							"<audio[^>]+src=[\"']([^\"']+)[\"']",
																							"file\\s*[:=]\\s*[\"']([^\"']+)[\"']",
																							"src\\s*[:=]\\s*[\"']([^\"']+)[\"']",
																							"contentUrl[\"']?\\s*[:=]\\s*[\"']([^\"']+)[\"']",
																							"(https?://[^\\s\"'<>]+\\.(mp4|m3u8|mpd|mp3|m4a)(?:\\?[^\\s\"'<>]*)?)",
																							"(//[^\\s\"'<>]+\\.(mp4|m3u8|mpd|mp3|m4a)(?:\\?[^\\s\"'<>]*)?)"
																						};
																						for (String r : regexes) {
																							java.util.regex.Matcher mm = java.util.regex.Pattern.compile(r, java.util.regex.Pattern.CASE_INSENSITIVE).matcher(html);
																							if (mm.find()) {
																								direct = mm.group(1);
																								break;
																							}
																						}
																						// A captured value is kept only if its lowercased
																						// text contains one of the five media extensions.
																						// Otherwise direct becomes "" and the not-found
																						// message is shown.
																						if (!direct.equals("")) {
																							String low = direct.toLowerCase();
																							if (!(low.contains(".mp4") || low.contains(".m3u8") || low.contains(".mpd") || low.contains(".mp3") || low.contains(".m4a"))) {
																								direct = "";
																							}
																						}
																						// The "//" test must come first. Otherwise a
																						// protocol-relative address would also match the "/"
																						// test and be treated as a path on the page's host.
																						if (direct.startsWith("//")) direct = "https:" + direct;
																						// Root-relative paths are joined to the scheme and
																						// host of pageUrl. If either is null, or parsing
																						// throws, the bare path is kept.
																						if (direct.startsWith("/")) {
																							try {
																								android.net.Uri base = android.net.Uri.parse(pageUrl);
																								String scheme = base.getScheme();
																								String host = base.getHost();
																								if (scheme != null && host != null) direct = scheme + "://" + host + direct;
																							} catch (Exception ignored) {}
																						}
																						final String finalDirect = direct;
																						runOnUiThread(new Runnable() {
																							@Override
																							public void run() {
																								// Reading the final value on the UI thread lets one
																								// Runnable handle both the launch and the not-found
																								// message.
																								if (!finalDirect.equals("")) {
																									launchIntent.setClass(getApplicationContext(), PlayActivity.class);
																									launchIntent.putExtra("player", getIntent().getStringExtra("player"));
																									launchIntent.putExtra("url", finalDirect);
																									launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
																									launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
																									launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
																									launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
																									launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
																									launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
																									launchIntent.putExtra("name", "user");

																									_copyProtectionExtras(launchIntent);
																									startActivity(launchIntent);
																									finish();
																								} else {
																									showMessage("Direct link was not found.");
																								}
																							}
																						});
																					} catch (Exception e) {
																						runOnUiThread(new Runnable() {
																							@Override
																							public void run() {
																								showMessage("An error occurred during parsing.");
																							}
																						});
																					}
																				}
																			});
																		}
																	} else {
																		// Any other player code, or none, goes to
																		// PlayActivity with its number passed through and
																		// origin forced to "".
																		linear1.setVisibility(View.GONE);
																		Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
																		intent.putExtra("player", getIntent().getStringExtra("player"));
																		intent.putExtra("url", getIntent().getStringExtra("url"));
																		intent.putExtra("referer", getIntent().getStringExtra("referer"));
																		intent.putExtra("cookie", getIntent().getStringExtra("cookie"));
																		intent.putExtra("logo", getIntent().getStringExtra("logo"));
																		intent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
																		intent.putExtra("drm", getIntent().getStringExtra("drm"));
																		intent.putExtra("origin", "");
																		intent.putExtra("name", "user");
																		_copyProtectionExtras(intent);
																		startActivity(intent);
																		finish();
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
					else {
						// link_server holds a text server list. It is sent to LinkActivity with
						// type_player "ako_tv".
						linear1.setVisibility(View.GONE);
						launchIntent.setClass(getApplicationContext(), LinkActivity.class);
						launchIntent.putExtra("type_player", "ako_tv");
						// Renames quoted keys in the text: "name" to "name_server", "link" to
						// "url_channel", "user_agent" to "userAgent". These are plain text
						// replacements, so matching quoted values are renamed as well.
						launchIntent.putExtra("txt", getIntent().getStringExtra("link_server").replace("\"name\"", "\"name_server\"").replace("\"link\"", "\"url_channel\"").replace("\"user_agent\"", "\"userAgent\""));

						_copyProtectionExtras(launchIntent);
						startActivity(launchIntent);
						finish();
					}
				}
				else {
					// A download link takes priority over every other extra and goes straight to
					// the download screen.
					linear1.setVisibility(View.GONE);
					launchIntent.setClass(getApplicationContext(), DownloadAflamActivity.class);
					launchIntent.putExtra("url", getIntent().getStringExtra("download_link"));

					_copyProtectionExtras(launchIntent);
					startActivity(launchIntent);
					finish();
				}
			}
		}
	}
	
	/**
	 * Cancels the pending splash hand-off, so the list screen cannot open after the user has left.
	 * finishAffinity then closes every activity in this task.
	 */
	@Override
	public void onBackPressed() {
		if (splashTask != null) splashTask.cancel();
		finishAffinity();
	}
	/**
	 * Tints only the indeterminate drawable. Color.parseColor throws IllegalArgumentException for
	 * text it cannot parse, such as "#GG0000".
	 */
	public void _setProgressBarColor(final ProgressBar _pb, final String _color) 
	{
		_pb.getIndeterminateDrawable().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN);
	}
	
	
	public void _setProgressbarColor(final ProgressBar _pb, final String _color) 
	{
		_pb.getIndeterminateDrawable().setColorFilter(Color.parseColor(_color), PorterDuff.Mode.SRC_IN);
	}
	
	
	/**
	 * Same precedence as the default routing, but each launch happens only when the installer
	 * reported for this app's package is the Play Store ("com.android.vending").
	 */
	public void _market() {
		if (getIntent().getStringExtra("download_link")==null) {
			if (getIntent().getStringExtra("link_server")==null) {
				if (getIntent().getStringExtra("url")==null) {
					Intent _intent = getIntent();
					Uri data = _intent.getData();
					String _extraValue = null;

					if (data != null) {
						_extraValue = data.toString();
					}
					if (_intent.hasExtra("extra_key")) {
						_extraValue = _intent.getStringExtra("extra_key");
					}

					// Here a non-empty data value is the case that needs the installer check. An
					// empty value still falls through to the timed list screen without one.
					if (_extraValue != null && !_extraValue.isEmpty()) {
						try {
							// getInstallerPackageName can return null. Null counts as not the Play
							// Store on this path, so those installs are sent to the store listing.
							String installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
							if (installerPackage != null && installerPackage.equals("com.android.vending")) {
								Intent intent = new Intent(this, DataActivity.class);
								intent.putExtra("data", _extraValue);
								startActivity(intent);
								finish();
							} else {
								// Installs from other sources get a toast and the store page, and
								// the whole task is closed with finishAffinity.
								SketchwareUtil.showMessage(getApplicationContext(), "Please download the player from the official Google Play Store.");
								Intent market = new Intent(Intent.ACTION_VIEW);
								market.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.caldetix.pro"));
								_copyProtectionExtras(market);
								startActivity(market);
								finishAffinity();
							}
						} catch (Exception e) {
							SketchwareUtil.showMessage(getApplicationContext(), e.toString());
						}
					} else {
						splashTask = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(SplashScreenActivity.this, ListviweActivity.class);
										_copyProtectionExtras(intent);
										startActivity(intent);
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
										finish();
									}
								});
							}
						};
						_timer.schedule(splashTask, 2800);
					}
				}
				else {
					// From here on, "player" is read with equals on the extra itself, so an intent
					// with a url but no player extra throws before any check runs.
					if (getIntent().getStringExtra("player").equals("1") || getIntent().getStringExtra("player").equals("22")) {
						linear1.setVisibility(View.GONE);
						try {
							// When the reported installer is null, neither the launch nor the
							// dialog runs, and the splash stays on screen.
							if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
								if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
									launchIntent.setClass(getApplicationContext(), PlayActivity.class);
									PlayerRouteUtils.copyAll(getIntent(), launchIntent);
									launchIntent.putExtra("player", getIntent().getStringExtra("player"));
									launchIntent.putExtra("url", getIntent().getStringExtra("url"));
									launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
									launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
									launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
									launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
									launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
									launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
									launchIntent.putExtra("name", "user");

									_copyProtectionExtras(launchIntent);
									startActivity(launchIntent);
									finish();
								}
								else {
									// Installs from another store get the non-cancelable dialog
									// instead of playback.
									_massage();
								}
							}
						} catch(Exception e) {
							showMessage(e.toString());
						}
					}
					else {
						if (getIntent().getStringExtra("player").equals("2")) {
							linear1.setVisibility(View.GONE);
							try {
								if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
									if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
										launchIntent.setClass(getApplicationContext(), PlayActivity.class);
										launchIntent.putExtra("player", "drm");
										launchIntent.putExtra("url", getIntent().getStringExtra("url"));
										launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
										launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
										launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
										launchIntent.putExtra("name", "user");
										launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
										launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
										launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));

										_copyProtectionExtras(launchIntent);
										startActivity(launchIntent);
										finish();
									}
									else {
										_massage();
									}
								}
							} catch(Exception e) {
								showMessage(e.toString());
							}
						}
						else {
							if (getIntent().getStringExtra("player").equals("3")) {
								linear1.setVisibility(View.GONE);
								try {
									if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
										if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
											launchIntent.setClass(getApplicationContext(), PlayerActivity.class);
											launchIntent.putExtra("link", getIntent().getStringExtra("url"));

											_copyProtectionExtras(launchIntent);
											startActivity(launchIntent);
											finish();
										}
										else {
											_massage();
										}
									}
								} catch(Exception e) {
									showMessage(e.toString());
								}
							}
							else {
								if (getIntent().getStringExtra("player").equals("4")) {
									linear1.setVisibility(View.GONE);
									try {
										if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
											if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
												launchIntent.setClass(getApplicationContext(), PlayActivity.class);
												launchIntent.putExtra("player", getIntent().getStringExtra("player"));
												launchIntent.putExtra("url", getIntent().getStringExtra("url"));
												launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
												launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
												launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
												launchIntent.putExtra("name", "user");
												launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
												launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
												launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));

												_copyProtectionExtras(launchIntent);
												startActivity(launchIntent);
												finish();
											}
											else {
												_massage();
											}
										}
									} catch(Exception e) {
										showMessage(e.toString());
									}
								}
								else {
									if (getIntent().getStringExtra("player").equals("5")) {
										linear1.setVisibility(View.GONE);
										try {
											if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
												if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
													launchIntent.setClass(getApplicationContext(), PlayActivity.class);
													launchIntent.putExtra("player", getIntent().getStringExtra("player"));
													launchIntent.putExtra("url", getIntent().getStringExtra("url"));
													launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
													launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
													launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
													launchIntent.putExtra("name", "user");
													launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
													launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
													launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));

													_copyProtectionExtras(launchIntent);
													startActivity(launchIntent);
													finish();
												}
												else {
													_massage();
												}
											}
										} catch(Exception e) {
											showMessage(e.toString());
										}
									}
									else {
										if (getIntent().getStringExtra("player").equals("6")) {
											linear1.setVisibility(View.GONE);
											try {
												if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
													if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
														launchIntent.setClass(getApplicationContext(), PlayActivity.class);
														/* Player 6 is played as player 18. */
														launchIntent.putExtra("player", "18");
														launchIntent.putExtra("url", getIntent().getStringExtra("url"));
														launchIntent.putExtra("referer", "");
														launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
														launchIntent.putExtra("origin", "");
														launchIntent.putExtra("name", "user");
														launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
														launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
														launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));

														_copyProtectionExtras(launchIntent);
														startActivity(launchIntent);
														finish();
													}
													else {
														_massage();
													}
												}
											} catch(Exception e) {
												showMessage(e.toString());
											}
										}
										else {
											if (getIntent().getStringExtra("player").equals("9")) {
												linear1.setVisibility(View.GONE);
												try {
													if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
														if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
															// This player-9 variant has no status check: the
															// body is scraped whatever the HTTP code.
															okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
														Request request = AkoV3Auth.routedRequest(getIntent().getStringExtra("url").toString())
																		.cacheControl(CacheControl.FORCE_NETWORK)
																		.addHeader("User-Agent", "okhttp/3.14.9")
																		.addHeader("Accept", "text/html")
																		.build();
															client.newCall(request).enqueue(new okhttp3.Callback() {
																// A failed connection is only printed to the log.
																// The user sees no toast and the splash remains.
																@Override
																public void onFailure(okhttp3.Call call, java.io.IOException e) {
																	e.printStackTrace();
																}

																@Override
																public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
																	try {
																		String html = AkoApiCrypto.decryptIfNeeded(response.request().url().toString(), response.body().string());
																		final String[] m3u8Url = {""};

																		// Matches only absolute .m3u8 addresses followed by
																		// a query string. "...index.m3u8?t=1" is accepted,
																		// and "...index.m3u8" without "?" is not. The match
																		// stops at a space, a quote, an apostrophe or a
																		// comma.
																		String m3u8Regex = "https?://[^ \"',]+\\.m3u8\\?[^ \"',]+";
																		java.util.regex.Matcher matcherM3u8 = java.util.regex.Pattern.compile(m3u8Regex).matcher(html);
																		if (matcherM3u8.find()) {
																			m3u8Url[0] = matcherM3u8.group();
																		}

																		if (!m3u8Url[0].isEmpty()) {
																			runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
																					intent.putExtra("url", m3u8Url[0]);
																					intent.putExtra("userAgent", "okhttp/3.14.9");
																					intent.putExtra("referer", getIntent().getStringExtra("referer"));
																					intent.putExtra("logo", getIntent().getStringExtra("logo"));
																					intent.putExtra("origin", "");
																					intent.putExtra("cookie", "");
																					intent.putExtra("player", "9");
																					intent.putExtra("drm", "");
																					intent.putExtra("name", "user");

																					_copyProtectionExtras(intent);
																					startActivity(intent);
																					finish();
																				}
																			});
																		} else {
																			runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					Toast.makeText(getApplicationContext(), "No M3U8 link was found on this page.", Toast.LENGTH_LONG).show();
																				}
																			});
																		}
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
															});
														}
														else {
															_massage();
														}
													}
												} catch(Exception e) {
													showMessage(e.toString());
												}
											}
											else {
												// In this variant player 10 sends an empty title
												// instead of the incoming "name".
												if (getIntent().getStringExtra("player").equals("10")) {
													linear1.setVisibility(View.GONE);
													try {
														if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
															if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
																launchIntent.setClass(getApplicationContext(), ViewActivity.class);
																launchIntent.putExtra("title", "");
																launchIntent.putExtra("url", getIntent().getStringExtra("url"));
																launchIntent.putExtra("player", "10");
																requestPrefs.edit().putString("useragent", getIntent().getStringExtra("useragent")).commit();
																requestPrefs.edit().putString("referer", getIntent().getStringExtra("referer")).commit();
																requestPrefs.edit().putString("origin", getIntent().getStringExtra("origin")).commit();
																requestPrefs.edit().putString("cookie", getIntent().getStringExtra("cookie")).commit();
																_copyProtectionExtras(launchIntent);
																startActivity(launchIntent);
																finish();
															}
															else {
																_massage();
															}
														}
													} catch(Exception e) {
														showMessage(e.toString());
													}
												}
												else {
													linear1.setVisibility(View.GONE);
													try {
														if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
															if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
																Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
																intent.putExtra("player", getIntent().getStringExtra("player"));
																intent.putExtra("url", getIntent().getStringExtra("url"));
																intent.putExtra("referer", getIntent().getStringExtra("referer"));
																intent.putExtra("logo", getIntent().getStringExtra("logo"));
																intent.putExtra("cookie", getIntent().getStringExtra("cookie"));
																intent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
																intent.putExtra("drm", getIntent().getStringExtra("drm"));
																intent.putExtra("origin", "");
																intent.putExtra("name", "user");
																_copyProtectionExtras(intent);
																startActivity(intent);
																finish();
															}
															else {
																_massage();
															}
														}
													} catch(Exception e) {
														showMessage(e.toString());
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else {
				linear1.setVisibility(View.GONE);
				try {
					if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
						if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
							launchIntent.setClass(getApplicationContext(), LinkActivity.class);
							launchIntent.putExtra("type_player", "ako_tv");
							launchIntent.putExtra("txt", getIntent().getStringExtra("link_server").replace("\"name\"", "\"name_server\"").replace("\"link\"", "\"url_channel\"").replace("\"user_agent\"", "\"userAgent\""));

							_copyProtectionExtras(launchIntent);
							startActivity(launchIntent);
							finish();
						}
						else {
							_massage();
						}
					}
				} catch(Exception e) {
					showMessage(e.toString());
				}
			}
		}
		else {
			linear1.setVisibility(View.GONE);
			try {
				if (getPackageManager().getInstallerPackageName("com.caldetix.pro") != null) {
					if (getPackageManager().getInstallerPackageName("com.caldetix.pro").equals("com.android.vending")) {
						launchIntent.setClass(getApplicationContext(), DownloadAflamActivity.class);
						launchIntent.putExtra("url", getIntent().getStringExtra("download_link"));

						_copyProtectionExtras(launchIntent);
						startActivity(launchIntent);
						finish();
					}
					else {
						_massage();
					}
				}
			} catch(Exception e) {
				showMessage(e.toString());
			}
		}
	}
	
	
	/**
	 * Same routing as _market without the installer checks. Player 9 here uses the simpler
	 * m3u8-with-query pattern, and failures are only logged.
	 */
	public void _tvbox() {
		if (getIntent().getStringExtra("download_link")==null) {
			if (getIntent().getStringExtra("link_server")==null) {
				if (getIntent().getStringExtra("url")==null) {
					Intent _intent = getIntent();
					Uri data = _intent.getData();
					String _extraValue = null;

					if (data != null) {
						_extraValue = data.toString();
					}
					if (_intent.hasExtra("extra_key")) {
						_extraValue = _intent.getStringExtra("extra_key");
					}

					if (_extraValue == null || _extraValue.isEmpty()) {
						splashTask = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Intent intent = new Intent(SplashScreenActivity.this, ListviweActivity.class);
										_copyProtectionExtras(intent);
										startActivity(intent);
										overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
										finish();
									}
								});
							}
						};
						_timer.schedule(splashTask, 2800);
					}
					else {
						Intent intent = new Intent(this, DataActivity.class);
						intent.putExtra("data", _extraValue);
						startActivity(intent);
						finish();
					}
				}
				else {
					// As in _market, equals is called on the "player" extra itself, so a missing
					// code throws here.
					if (getIntent().getStringExtra("player").equals("1") || getIntent().getStringExtra("player").equals("22")) {
						linear1.setVisibility(View.GONE);
						launchIntent.setClass(getApplicationContext(), PlayActivity.class);
						PlayerRouteUtils.copyAll(getIntent(), launchIntent);
						launchIntent.putExtra("player", getIntent().getStringExtra("player"));
						launchIntent.putExtra("url", getIntent().getStringExtra("url"));
						launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
						launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
						launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
						launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
						launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
						launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));
						launchIntent.putExtra("name", "user");

						_copyProtectionExtras(launchIntent);
						startActivity(launchIntent);
						finish();
					}
					else {
						if (getIntent().getStringExtra("player").equals("2")) {
							linear1.setVisibility(View.GONE);
							launchIntent.setClass(getApplicationContext(), PlayActivity.class);
							launchIntent.putExtra("player", "drm");
							launchIntent.putExtra("url", getIntent().getStringExtra("url"));
							launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
							launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
							launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
							launchIntent.putExtra("name", "user");
							launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
							launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
							launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));

							_copyProtectionExtras(launchIntent);
							startActivity(launchIntent);
							finish();
						}
						else {
							if (getIntent().getStringExtra("player").equals("3")) {
								linear1.setVisibility(View.GONE);
								launchIntent.setClass(getApplicationContext(), PlayerActivity.class);
								launchIntent.putExtra("link", getIntent().getStringExtra("url"));

								_copyProtectionExtras(launchIntent);
								startActivity(launchIntent);
								finish();
							}
							else {
								if (getIntent().getStringExtra("player").equals("4")) {
									linear1.setVisibility(View.GONE);
									launchIntent.setClass(getApplicationContext(), PlayActivity.class);
									launchIntent.putExtra("player", getIntent().getStringExtra("player"));
									launchIntent.putExtra("url", getIntent().getStringExtra("url"));
									launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
									launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
									launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
									launchIntent.putExtra("name", "user");
									launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
									launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
									launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));

									_copyProtectionExtras(launchIntent);
									startActivity(launchIntent);
									finish();
								}
								else {
									if (getIntent().getStringExtra("player").equals("5")) {
										linear1.setVisibility(View.GONE);
										launchIntent.setClass(getApplicationContext(), PlayActivity.class);
										launchIntent.putExtra("player", getIntent().getStringExtra("player"));
										launchIntent.putExtra("url", getIntent().getStringExtra("url"));
										launchIntent.putExtra("referer", getIntent().getStringExtra("referer"));
										launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
										launchIntent.putExtra("origin", getIntent().getStringExtra("origin"));
										launchIntent.putExtra("name", "user");
										launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
										launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
										launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));

										_copyProtectionExtras(launchIntent);
										startActivity(launchIntent);
										finish();
									}
									else {
										if (getIntent().getStringExtra("player").equals("6")) {
											linear1.setVisibility(View.GONE);
											launchIntent.setClass(getApplicationContext(), PlayActivity.class);
											/* Player 6 is played as player 18. */
											launchIntent.putExtra("player", "18");
											launchIntent.putExtra("url", getIntent().getStringExtra("url"));
											launchIntent.putExtra("referer", "");
											launchIntent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
											launchIntent.putExtra("origin", "");
											launchIntent.putExtra("name", "user");
											launchIntent.putExtra("cookie", getIntent().getStringExtra("cookie"));
											launchIntent.putExtra("drm", getIntent().getStringExtra("drm"));
											launchIntent.putExtra("logo", getIntent().getStringExtra("logo"));

											_copyProtectionExtras(launchIntent);
											startActivity(launchIntent);
											finish();
										}
										else {
											if (getIntent().getStringExtra("player").equals("9")) {
												linear1.setVisibility(View.GONE);
												okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
												Request request = AkoV3Auth.routedRequest(getIntent().getStringExtra("url").toString())
														.cacheControl(CacheControl.FORCE_NETWORK)
														.addHeader("User-Agent", "okhttp/3.14.9")
														.addHeader("Accept", "text/html")
														.build();
												client.newCall(request).enqueue(new okhttp3.Callback() {
													@Override
													public void onFailure(okhttp3.Call call, java.io.IOException e) {
														e.printStackTrace();
													}

													@Override
													public void onResponse(okhttp3.Call call, okhttp3.Response response) throws java.io.IOException {
														try {
															String html = AkoApiCrypto.decryptIfNeeded(response.request().url().toString(), response.body().string());
															final String[] m3u8Url = {""};

															String m3u8Regex = "https?://[^ \"',]+\\.m3u8\\?[^ \"',]+";
															java.util.regex.Matcher matcherM3u8 = java.util.regex.Pattern.compile(m3u8Regex).matcher(html);
															if (matcherM3u8.find()) {
																m3u8Url[0] = matcherM3u8.group();
															}

															if (!m3u8Url[0].isEmpty()) {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
																		intent.putExtra("url", m3u8Url[0]);
																		intent.putExtra("userAgent", "okhttp/3.14.9");
																		intent.putExtra("referer", getIntent().getStringExtra("referer"));
																		intent.putExtra("logo", getIntent().getStringExtra("logo"));
																		intent.putExtra("origin", "");
																		intent.putExtra("cookie", "");
																		intent.putExtra("player", "9");
																		intent.putExtra("drm", "");
																		intent.putExtra("name", "user");

																		_copyProtectionExtras(intent);
																		startActivity(intent);
																		finish();
																	}
																});
															} else {
																runOnUiThread(new Runnable() {
																	@Override
																	public void run() {
																		Toast.makeText(getApplicationContext(), "No M3U8 link was found on this page.", Toast.LENGTH_LONG).show();
																	}
																});
															}
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												});
											}
											else {
												if (getIntent().getStringExtra("player").equals("10")) {
													linear1.setVisibility(View.GONE);
													launchIntent.setClass(getApplicationContext(), ViewActivity.class);
													launchIntent.putExtra("title", getIntent().getStringExtra("name"));
													launchIntent.putExtra("url", getIntent().getStringExtra("url"));
													launchIntent.putExtra("player", "10");
													requestPrefs.edit().putString("useragent", getIntent().getStringExtra("useragent")).commit();
													requestPrefs.edit().putString("referer", getIntent().getStringExtra("referer")).commit();
													requestPrefs.edit().putString("origin", getIntent().getStringExtra("origin")).commit();
													requestPrefs.edit().putString("cookie", getIntent().getStringExtra("cookie")).commit();
													_copyProtectionExtras(launchIntent);
													startActivity(launchIntent);
													finish();
												}
												else {
													linear1.setVisibility(View.GONE);
													Intent intent = new Intent(getApplicationContext(), PlayActivity.class);
													intent.putExtra("player", getIntent().getStringExtra("player"));
													intent.putExtra("url", getIntent().getStringExtra("url"));
													intent.putExtra("referer", getIntent().getStringExtra("referer"));
													intent.putExtra("cookie", getIntent().getStringExtra("cookie"));
													intent.putExtra("logo", getIntent().getStringExtra("logo"));
													intent.putExtra("userAgent", getIntent().getStringExtra("useragent"));
													intent.putExtra("drm", getIntent().getStringExtra("drm"));
													intent.putExtra("origin", "");
													intent.putExtra("name", "user");
													_copyProtectionExtras(intent);
													startActivity(intent);
													finish();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			else {
				linear1.setVisibility(View.GONE);
				launchIntent.setClass(getApplicationContext(), LinkActivity.class);
				launchIntent.putExtra("type_player", "ako_tv");
				launchIntent.putExtra("txt", getIntent().getStringExtra("link_server").replace("\"name\"", "\"name_server\"").replace("\"link\"", "\"url_channel\"").replace("\"user_agent\"", "\"userAgent\""));

				_copyProtectionExtras(launchIntent);
				startActivity(launchIntent);
				finish();
			}
		}
		else {
			linear1.setVisibility(View.GONE);
			launchIntent.setClass(getApplicationContext(), DownloadAflamActivity.class);
			launchIntent.putExtra("url", getIntent().getStringExtra("download_link"));

			_copyProtectionExtras(launchIntent);
			startActivity(launchIntent);
			finish();
		}
	}
	
	
	public void _massage() {
		// The dialog cannot be cancelled by back or an outside tap. Both buttons finish this
		// activity: Download first opens the store listing, and Cancel just dismisses.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Unofficial version!")
				.setMessage("Please download the player from the official store.")
				.setCancelable(false)
				.setPositiveButton("Download", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface p1, int p2) {
					Intent market = new Intent(Intent.ACTION_VIEW);
					market.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.caldetix.pro"));
						startActivity(market);
						finish();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface p1, int p2) {
						p1.dismiss();
						finish();
					}
				})
				.show();

		// show() above must come first, because the title, message and buttons exist only after
		// the dialog is shown. Any styling failure is logged and leaves the default look.
		try {
			android.graphics.Typeface tf = ArabicFont.normal(getApplicationContext());

			
			// The title view has no public id constant, so it is looked up by name in the
			// framework package and may be null.
			TextView titleView = (TextView) dialog.findViewById(getResources().getIdentifier("alertTitle", "id", "android"));
			if (titleView != null) titleView.setTypeface(tf);

			
			TextView msgView = (TextView) dialog.findViewById(android.R.id.message);
			if (msgView != null) msgView.setTypeface(tf);

			
			Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			// Positive text is set to black and negative to red. Either button can be null if the
			// dialog did not create it.
			if (positive != null) {
				positive.setTypeface(tf);
				positive.setTextColor(Color.BLACK);
			}
			if (negative != null) {
				negative.setTypeface(tf);
				negative.setTextColor(Color.RED);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns the last successful result held in decryptData. On failure it shows the exception
	 * message and returns the previous value, which is "" before the first success.
	 */
	public String _decryptAES(final String _key, final String _encrypted) {
		try {
			decryptData = AESCrypt.decrypt(_key, _encrypted);
		} catch (Exception e) {
			
			SketchwareUtil.showMessage(getApplicationContext(), e.getMessage());
		}
		return decryptData;
		
	}
	
	
	
	public void _libraryAES() {
		
	}
	
	/**
	 * Gives "" for a null intent, an absent key, a null value, or a value stored as a non-string
	 * type, for which getStringExtra returns null. Callers never receive null.
	 */
	private String _safeIncomingExtra(String key) {
		try {
			if (getIntent() != null && getIntent().hasExtra(key) && getIntent().getStringExtra(key) != null) {
				return getIntent().getStringExtra(key);
			}
		} catch (Exception ignored) {}
		return "";
	}

	/**
	 * Resolves a player-8 address with OstoraPlayer8Resolver and starts PlayActivity either way.
	 * The address comes from "url", or from "link" when "url" is blank.
	 */
	private void _resolveOstoraPlayer8() {
		try {
			if (linear1 != null) linear1.setVisibility(View.GONE);
		} catch (Throwable ignored) {}
		String ostoraUrl = getIntent() == null ? "" : getIntent().getStringExtra("url");
		if (ostoraUrl == null || ostoraUrl.trim().isEmpty()) {
			ostoraUrl = getIntent() == null ? "" : getIntent().getStringExtra("link");
		}
		// The normalized id path is computed before the async call, so both callbacks can attach
		// it.
		final String normalizedIdPath = OstoraPlayer8Resolver.normalizeIdPath(ostoraUrl);
		OstoraPlayer8Resolver.resolve(SplashScreenActivity.this, ostoraUrl, new OstoraPlayer8Resolver.Listener() {
			@Override
			public void onResolved(String mediaUrl) {
				Intent play = new Intent(SplashScreenActivity.this, PlayActivity.class);
				PlayerRouteUtils.copyAll(getIntent(), play);
				play.putExtra("ostora_id_path", normalizedIdPath);
				play.putExtra("ostora_resolved", true);
				play.putExtra("source_player", "8");
				play.putExtra("url", mediaUrl);
				play.putExtra("link", mediaUrl);
				// On success the player code is chosen from the resolved media address, and
				// source_player records that the request began as player 8.
				play.putExtra("player", OstoraPlayer8Resolver.playbackPlayerFor(mediaUrl));
				_copyProtectionExtras(play);
				startActivity(play);
				finish();
			}

			// On failure the warning is logged and playback still starts as player 8, with the
			// normalized id path as the address and ostora_resolved false.
			@Override
			public void onError(String message) {
				android.util.Log.w("AKO_OSTORA_PLAYER8", message == null ? "resolve failed" : message);
				Intent play = new Intent(SplashScreenActivity.this, PlayActivity.class);
				PlayerRouteUtils.copyAll(getIntent(), play);
				play.putExtra("ostora_id_path", normalizedIdPath);
				play.putExtra("ostora_resolved", false);
				play.putExtra("source_player", "8");
				play.putExtra("player", "8");
				play.putExtra("url", normalizedIdPath);
				play.putExtra("link", normalizedIdPath);
				_copyProtectionExtras(play);
				startActivity(play);
				finish();
			}
		});
	}


	/* Copies protection and header extras from the incoming intent. */
	final void _copyProtectionExtras(Intent _target) {
		// A null target is ignored, and any exception stops the copy part-way without reaching the
		// caller.
		try {
			if (_target == null) return;
			// These two keys are always set, as "" when absent, so the receiver sees them even
			// when the incoming intent lacks them.
			_target.putExtra("find_m3u8", _safeIncomingExtra("find_m3u8"));
			_target.putExtra("authentication", _safeIncomingExtra("authentication"));
			// Three spellings of the user agent are copied separately. An incoming "userAgent"
			// therefore overwrites the value that branches built from "useragent".
			String[] _keys = new String[] {
				"adblock",
				"block_ads",
				"block_popups",
				"headers_json",
				"playback_headers",
				"referer",
				"origin",
				"cookie",
				"authorization",
				"user_agent",
				"useragent",
				"userAgent",
				"source_site",
				"site_type",
				"media_protocol",
				"arabfleex_web_fallback",
				"strict_web_clean"
			};
			for (String _key : _keys) {
				String _value = _safeIncomingExtra(_key);
				// Blank values are skipped, so a value already on the target is kept. Player 6's
				// empty referer survives only when the incoming referer is blank too.
				if (_value != null && !_value.trim().isEmpty()) {
					_target.putExtra(_key, _value);
				}
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Shows a short toast with the application context, so it can be called from any point while
	 * this activity is alive.
	 */
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns the left edge of the view in window coordinates, which is 0 until the view has been
	 * laid out.
	 */
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	/**
	 * Returns the top edge in window coordinates. Like getLocationX, it reads element 1 of
	 * getLocationInWindow's result.
	 */
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	/**
	 * Both bounds are inclusive: min 1 and max 3 gives nextInt(3), that is 0 to 2, plus 1, so 1 to
	 * 3. max < min, or a span wider than int, makes nextInt throw.
	 */
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	/**
	 * Walks the sparse checked-state array and collects only the positions marked true, as
	 * doubles. A ListView without choice mode gives a null array here.
	 */
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	/**
	 * Converts a dp value to pixels with the current density. At density 2.0, 8 dp becomes 16.0
	 * px.
	 */
	@Deprecated
	public float getDip(int _input){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	/**
	 * Width of the current display metrics in pixels. It changes with orientation.
	 */
	@Deprecated
	public int getDisplayWidthPixels(){
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	/**
	 * Height of the current display metrics in pixels. System bars may make it smaller than the
	 * physical screen.
	 */
	@Deprecated
	public int getDisplayHeightPixels(){
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Static helper for password-based AES/CBC text encryption. The same password and the fixed IV
	 * must be used on both sides for decrypt to undo encrypt.
	 */
	public static final class AESCrypt {
	    private AESCrypt() {}

	    private static final String HASH_ALGORITHM = "SHA-256";
	    /**
	     * The PKCS7Padding name is what Android's provider accepts. For AES it pads the same way
	     * as PKCS5.
	     */
	    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
	    private static final String CHARSET = "UTF-8";
	    /**
	     * The IV is shared by every call. Equal messages under the same password therefore always
	     * give equal ciphertext.
	     */
	    private static final byte[] ivBytes = new byte[]{00,0,0,0, 0,0,0,0, 0,0,0,0, 0,0,0,0,};

	    private static final String TAG = "AESCrypt";
	    
	    // The AES key is the SHA-256 digest of the password
	    private static SecretKeySpec generateKey(final String password)
	            throws NoSuchAlgorithmException, UnsupportedEncodingException {
	        
	        MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
	        // The password is hashed as UTF-8. The 32-byte SHA-256 digest gives a 256-bit AES key,
	        // so the same password always gives the same key.
	        byte[] bytes = password.getBytes(CHARSET);
	        digest.update(bytes, 0, bytes.length);
	        byte[] key = digest.digest();
	        log("SHA-256 key ", key);
	        
	        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
	        return secretKeySpec;
	    }

	    /**
	     * Encrypts the UTF-8 bytes of message and returns the Base64 text without line breaks, the
	     * form that decrypt(String, String) expects.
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
	            // The encoding error is wrapped, so callers only need to handle
	            // GeneralSecurityException.
	            throw new GeneralSecurityException(e);
	        }
	    }

	    /**
	     * Byte-level encryption with a caller-supplied key and IV. A fresh Cipher is created per
	     * call, so nothing is shared between threads.
	     */
	    public static byte[] encrypt(final SecretKeySpec key, final byte[] iv, final byte[] message)
	            throws GeneralSecurityException {
	        final Cipher cipher = Cipher.getInstance(AES_MODE);
	        IvParameterSpec ivSpec = new IvParameterSpec(iv);
	        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
	        byte[] cipherText = cipher.doFinal(message);
	        log("cipherText", cipherText);
	        return cipherText;
	    }

	    /**
	     * Reverses encrypt(String, String). A wrong password or damaged text usually fails the
	     * padding check and throws a GeneralSecurityException subtype.
	     */
	    public static String decrypt(final String password, String base64EncodedCipherText)
	            throws GeneralSecurityException {
	        try {
	            final SecretKeySpec key = generateKey(password);
	            log("base64EncodedCipherText", base64EncodedCipherText);
	            
	            // NO_WRAP on decode still accepts input containing line breaks, because Android's
	            // Base64 decoder skips whitespace.
	            byte[] decodedCipherText = Base64.decode(base64EncodedCipherText, Base64.NO_WRAP);
	            log("decodedCipherText", decodedCipherText);
	            
	            byte[] decryptedBytes = decrypt(key, ivBytes, decodedCipherText);
	            log("decryptedBytes", decryptedBytes);
	            
	            // The plaintext is read as UTF-8 to match encrypt.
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
	     * Byte-level decryption with a caller-supplied key and IV. doFinal strips the padding
	     * before returning.
	     */
	    public static byte[] decrypt(final SecretKeySpec key, final byte[] iv, final byte[] decodedCipherText)
	            throws GeneralSecurityException {
	        final Cipher cipher = Cipher.getInstance(AES_MODE);
	        IvParameterSpec ivSpec = new IvParameterSpec(iv);
	        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
	        byte[] decryptedBytes = cipher.doFinal(decodedCipherText);
	        log("decryptedBytes", decryptedBytes);
	        return decryptedBytes;
	    }
	    
	    /**
	     * Writes the length and uppercase hex of the bytes to debug log, only while
	     * DEBUG_LOG_ENABLED is set.
	     */
	    private static void log(String what, byte[] bytes) {
	            if (DEBUG_LOG_ENABLED)
	                Log.d(TAG, what + "[" + bytes.length + "] [" + bytesToHex(bytes) + "]");
	    }
	    
	    /**
	     * Writes the length and the text itself to debug log, only while DEBUG_LOG_ENABLED is set.
	     */
	    private static void log(String what, String value) {
	            if (DEBUG_LOG_ENABLED)
	                Log.d(TAG, what + "[" + value.length() + "] [" + value + "]");
	    }

	    /**
	     * Mutable and shared by all callers. Setting it to true makes every later AESCrypt call
	     * log keys, plaintext and ciphertext.
	     */
	    public static boolean DEBUG_LOG_ENABLED = false;

	    /**
	     * Each byte becomes two uppercase hex chars, so the output is exactly twice the input
	     * length. {0x0A, 0xAF} gives "0AAF".
	     */
	    private static String bytesToHex(byte[] bytes) {
	        final char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
	        char[] hexChars = new char[bytes.length * 2];
	        int v;
	        for ( int j = 0; j < bytes.length; j++ ) {
	            // Masking with 0xFF undoes sign extension. Byte 0xAF is -81 as a Java byte and
	            // becomes 175, so v >>> 4 is 10 ('A') and v & 0x0F is 15 ('F').
	            v = bytes[j] & 0xFF;
	            hexChars[j * 2] = hexArray[v >>> 4];
	            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	        }
	        return new String(hexChars);
	    }
	}
	}
