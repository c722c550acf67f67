/*
 * Turns the link passed in the "url" intent extra into a playable stream URL, hands it to
 * PlayActivity and closes itself. onCreate first builds one RequestNetwork and one listener per
 * source. initializeLogic then either forwards the link at once or sends a GET request. The
 * listener for that request scrapes the returned page text through one of the scan methods. The
 * scan methods share the cursor fields pos, pos1 and pos2 and the result field new_url. Each scan
 * method ends by filling launchIntent and calling startActivity then finish, except when the
 * YouTube scan starts a second fetch instead.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class LinkesActivity extends AppCompatActivity {
	
	private EditText edittext_view_3;
	private EditText edittext_view_2;
	private EditText edittext2;
	private LinearLayout linear1;
	private ProgressBar progressbar1;
	
	/**
	 * Each source has its own RequestNetwork and is paired with the matching listener field
	 * declared below when its request starts.
	 */
	private RequestNetwork vkRequest;
	private RequestNetwork spareRequest;
	private RequestNetwork okRequest;
	private RequestNetwork youtubeRequest;
	private RequestNetwork youtubeEmbedRequest;
	private RequestNetwork requestUrl;
	/**
	 * Backed by the private preferences file "s"; only the useragent, referer and origin keys are
	 * read here, and each defaults to an empty string.
	 */
	private SharedPreferences prefs;
	
	private RequestNetwork.RequestListener _vk_request_listener;
	private RequestNetwork.RequestListener _ik_request_listener;
	private RequestNetwork.RequestListener _ok_request_listener;
	private RequestNetwork.RequestListener _youtube_request_listener;
	private RequestNetwork.RequestListener _youtubeEmbed_request_listener;
	private RequestNetwork.RequestListener _requestUrl_request_listener;
	
	/**
	 * Scan cursors shared by every scan method: pos2 is where the start marker begins, pos1 is
	 * just past it and pos walks forward to the end marker. They are doubles and are cast to int
	 * at each substring call.
	 */
	private double pos2 = 0;
	private double pos1 = 0;
	private double pos = 0;
	/**
	 * Result of the most recent scan with index 0. It keeps its value across recursive calls and
	 * across the two-step YouTube fetch, so any launch reads whatever the last scan wrote.
	 */
	private String new_url = "";
	private String NewSource = "";
	private String refrere = "";
	private String userr = "";
	private String unescapedPage = "";
	private String pathDir = "";
	private HashMap<String, Object> map = new HashMap<>();
	private String url = "";
	private String enc = "";
	private String name = "";
	private String link = "";
	private String videoURL = "";
	private String userAgent = "";
	private String type = "";
	private String id_2 = "";
	private String Link = "";
	private String Useragent = "";
	private String Referer = "";
	private String Origin = "";
	private String cookie = "";
	private String drm = "";
	private String mime = "";
	private String keydrm = "";
	private String linkk3 = "";
	private String linkf = "";
	private String keyiddrm = "";
	private String linkff = "";
	private String a501_api_s = "";
	private String encryptedText = "";
	private String key = "";
	
	private ArrayList<String> listFiles = new ArrayList<>();
	private ArrayList<String> getListUrls = new ArrayList<>();
	private ArrayList<HashMap<String, Object>> yacine_api = new ArrayList<>();
	/**
	 * Filled in onCreate from the incoming intent before any branch adds its own extras, so an
	 * extra put later replaces a copied value with the same key.
	 */
	private Intent launchIntent = new Intent();
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.linkes);
		initialize(_savedInstanceState);
		// Runs after initialize so that the RequestNetwork fields exist, and before
		// initializeLogic, which may launch launchIntent right away.
		PlayerRouteUtils.copyAll(getIntent(), launchIntent);
		FirebaseApp.initializeApp(this);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		edittext_view_3 = findViewById(R.id.edittext_view_3);
		edittext_view_2 = findViewById(R.id.edittext_view_2);
		edittext2 = findViewById(R.id.edittext2);
		linear1 = findViewById(R.id.linear1);
		progressbar1 = findViewById(R.id.progressbar1);
		vkRequest = new RequestNetwork(this);
		spareRequest = new RequestNetwork(this);
		okRequest = new RequestNetwork(this);
		youtubeRequest = new RequestNetwork(this);
		youtubeEmbedRequest = new RequestNetwork(this);
		requestUrl = new RequestNetwork(this);
		// Preferences must be loaded here because initializeLogic reads them before choosing a
		// route.
		prefs = getSharedPreferences("s", Activity.MODE_PRIVATE);
		
		_vk_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					// Matches the quoted JSON key hls_live_ondemand and stops at the next double
					// quote. Any exception from the scan, such as a missing end quote, is
					// swallowed here, so no activity is launched.
					_playFoundVkLink(_param2, 0, "hls_live_ondemand\":\"", "\"");
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
			}
		};
		
		_ik_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
			}
		};
		
		_ok_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				// The page embeds JSON as HTML-escaped attribute text, so the Java literal here
				// matches hlsMasterPlaylistUrl\&quot;:\&quot; and the end marker is one backslash.
				// Keys are tried in this order and the first one present wins; liveCmafUrl is used
				// with no presence check.
				if (_param2.contains("hlsMasterPlaylistUrl\\&quot;:\\&quot;")) {
					try {
						_playFoundLink(_param2, 0, "hlsMasterPlaylistUrl\\&quot;:\\&quot;", "\\");
					} catch (Exception e) {
					}
				} else {
					if (_param2.contains("hlsPlaybackMasterPlaylistUrl\\&quot;:\\&quot;")) {
						try {
							_playFoundLink(_param2, 0, "hlsPlaybackMasterPlaylistUrl\\&quot;:\\&quot;", "\\");
						} catch (Exception e) {
						}
					} else {
						if (_param2.contains("ondemandHls\\&quot;:\\&quot;")) {
							try {
								_playFoundLink(_param2, 0, "ondemandHls\\&quot;:\\&quot;", "\\");
							} catch (Exception e) {
							}
						} else {
							if (_param2.contains("hlsMasterPlaylistUrl\\&quot;:\\&quot;")) {
								try {
									_playFoundLink(_param2, 0, "hlsMasterPlaylistUrl\\&quot;:\\&quot;", "\\");
								} catch (Exception e) {
								}
							} else {
								if (_param2.contains("ondemandDash\\&quot;:\\&quot;")) {
									try {
										_playFoundLink(_param2, 0, "ondemandDash\\&quot;:\\&quot;", "\\");
									} catch (Exception e) {
									}
								} else {
									try {
										_playFoundLink(_param2, 0, "liveCmafUrl\\&quot;:\\&quot;", "\\");
									} catch (Exception e) {
									}
								}
							}
						}
					}
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
			}
		};
		
		_youtube_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					unescapedPage = _param2.replace("\\u0026", "&");
					// Calls the same method the embed listener uses. The fetch-or-launch cycle
					// therefore repeats only while the extracted text still contains youtube.com.
					_playFoundLinkOrFetchYouTube(unescapedPage, 0, "\"hlsManifestUrl\":\"", "\"");
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
			}
		};
		
		_youtubeEmbed_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				try {
					// The canonical link gives the page URL. _playFoundLinkOrFetchYouTube fetches it
					// again through _youtube_request_listener while the extracted URL still contains
					// youtube.com, and launches otherwise.
					_playFoundLinkOrFetchYouTube(_param2, 0, "rel=\"canonical\" href=\"", "\"");
				} catch (Exception e) {
				}
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
			}
		};
		
		_requestUrl_request_listener = new RequestNetwork.RequestListener() {
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
			}
			
			@Override
			public void onErrorResponse(String _param1, String _param2) {
			}
		};
	}
	
	private void initializeLogic() {
		// A missing extra becomes an empty string. This keeps the contains checks below free of
		// null, and such a link falls through to the direct launch branch.
		Link = getIntent().getStringExtra("url");
		if (Link == null) Link = "";
		String playerExtra = PlayerRouteUtils.readPlayer(getIntent());
		// The player-13 route wins over every other check. The URL is put under both "url" and
		// "link", and the method returns straight after finish so the scraping routes never start.
		if (PlayerRouteUtils.isPlayer13(getIntent())) {
			Intent i13 = new Intent(getApplicationContext(), PlayActivity.class);
			PlayerRouteUtils.copyAll(getIntent(), i13);
			i13.putExtra("url", Link);
			i13.putExtra("link", Link);
			i13.putExtra("player", "13");
			i13.putExtra("force_play_activity", true);
			PlayerRouteUtils.putImageAliases(i13, PlayerRouteUtils.firstChannelImage(getIntent()));
			startActivity(i13);
			finish();
			return;
		}

		// Links the helper accepts skip page scraping. They are rewritten by normalizeForPlayer13
		// and sent with both force flags set.
		if (YouTubeUrlHelper.isYouTubeUrl(Link)) {
			String ytUrl = YouTubeUrlHelper.normalizeForPlayer13(Link);
			Intent iYt = new Intent(getApplicationContext(), PlayActivity.class);
			PlayerRouteUtils.copyAll(getIntent(), iYt);
			iYt.putExtra("url", ytUrl);
			iYt.putExtra("link", ytUrl);
			iYt.putExtra("player", "13");
			iYt.putExtra("force_play_activity", true);
			iYt.putExtra("force_player_13", true);
			PlayerRouteUtils.putImageAliases(iYt, PlayerRouteUtils.firstChannelImage(getIntent()));
			startActivity(iYt);
			finish();
			return;
		}
		// Header values are read only on the scraping and direct paths. They are passed on in
		// every later launch under the userAgent, referer and origin keys.
		Useragent = prefs.getString("useragent", "");
		Referer = prefs.getString("referer", "");
		Origin = prefs.getString("origin", "");
		cookie = "";
		drm = "";
		mime = "";
		// ok.ru is tested before vk.com, and both before the YouTube hosts. A link matching
		// several tests takes the first route.
		if (Link.contains(".ok.ru/") || Link.contains("https://ok.ru/") || Link.contains("ok.ru") || Link.contains("ok.ru/video/")) {
			okRequest.startRequestNetwork("GET", Link, "", _ok_request_listener);
		} else {
			if (Link.contains("https://vk.com/")) {
				vkRequest.startRequestNetwork("GET", Link, "", _vk_request_listener);
			} else {
				if (Link.contains("youtube.com/embed/") || Link.contains("youtube.com/live/") || Link.contains("https://www.youtube.com/")) {
					if (Link.contains("youtube.com/live/")) {
						youtubeEmbedRequest.startRequestNetwork("GET", Link.replace("live", "embed"), "", _youtubeEmbed_request_listener);
					} else {
						youtubeEmbedRequest.startRequestNetwork("GET", Link, "", _youtubeEmbed_request_listener);
					}
				} else {
					// Any other link is launched unchanged. Cookie and drm are sent empty here,
					// unlike the scan launches, which leave those keys as copied from the incoming
					// intent.
					launchIntent.setClass(getApplicationContext(), PlayActivity.class);
					launchIntent.putExtra("image_channel", "");
					launchIntent.putExtra("uid_channel", "");
					launchIntent.putExtra("url", Link);
					launchIntent.putExtra("choose_playing", "");
					launchIntent.putExtra("name_channel", "");
					launchIntent.putExtra("server_channel", "");
					launchIntent.putExtra("uid_group", "");
					launchIntent.putExtra("view_channel", "");
					launchIntent.putExtra("name_group", "");
					launchIntent.putExtra("userAgent", Useragent);
					launchIntent.putExtra("referer", Referer);
					launchIntent.putExtra("origin", Origin);
					launchIntent.putExtra("name_server", "");
					// The player is "13" only when the trimmed extra equals "13"; any other value,
					// including " 2", gives "1".
					launchIntent.putExtra("player", !("13".equals(playerExtra.trim())) ? "1" : "13");
					launchIntent.putExtra("exit", "exit");
					launchIntent.putExtra("type", "channel");
					launchIntent.putExtra("hls", "");
					launchIntent.putExtra("drm", "");
					launchIntent.putExtra("cookie", "");
					launchIntent.putExtra("logo", "no");
					startActivity(launchIntent);
					finish();
				}
			}
		}
	}
	
	/**
	 * Extracts the text between the first _start and the next _end, then launches it. Example:
	 * source k="abc", start k=", end " gives pos1 3; pos moves to 6, the quote, so new_url is
	 * "abc". The scanned span is removed from the source, and while _start still occurs a nested
	 * call overwrites new_url and launches in its place. The loop bound caps the scan at the
	 * source length. _index 0 is the only value that writes new_url here.
	 */
	public void _playFoundLink(final String _source, final double _index, final String _start, final String _end) {
		// If _start is absent, pos2 is -1 and pos1 is _start.length() - 1. The removal substring
		// then throws with a negative begin as soon as _end is seen, and the caller's catch ends
		// the attempt.
		pos2 = _source.indexOf(_start);
		pos1 = pos2 + _start.length();
		pos = pos1;
		// When a non-empty _start is present and _end never follows it, pos + 1 passes the source
		// length before the loop ends. The substring then throws instead of launching.
		for (int i = 0; i < _source.length(); i++) {
			{
				// Earlier spans did not contain _end, so a match with a one-character _end means
				// the character at pos is _end. pos then marks the exclusive end of the value.
				if (_source.substring((int) (pos1), (int) (pos + 1)).contains(_end)) {
					if (_index == 0) {
						new_url = _source.substring((int) (pos1), (int) (pos));
					}
					// Removes every copy of the start marker plus value, not just the first. For
					// example, k="a" twice in the source leaves no k=" behind, so no further
					// recursion happens.
					NewSource = _source.replace(_source.substring((int) (pos2), (int) (pos)), "");
					if (NewSource.contains(_start)) {
						_playFoundLink(NewSource, _index, _start, _end);
						return;
					}
					break;
				}
				pos++;
			}
		}
		// The launch sets "player" to "1" and leaves cookie and drm as launchIntent already holds
		// them.
		launchIntent.setClass(getApplicationContext(), PlayActivity.class);
		launchIntent.putExtra("image_channel", "");
		launchIntent.putExtra("uid_channel", "");
		launchIntent.putExtra("url", new_url);
		launchIntent.putExtra("choose_playing", "");
		launchIntent.putExtra("name_channel", "");
		launchIntent.putExtra("server_channel", "");
		launchIntent.putExtra("uid_group", "");
		launchIntent.putExtra("view_channel", "");
		launchIntent.putExtra("name_group", "");
		launchIntent.putExtra("userAgent", Useragent);
		launchIntent.putExtra("referer", Referer);
		launchIntent.putExtra("origin", Origin);
		launchIntent.putExtra("name_server", "");
		launchIntent.putExtra("player", "1");
		launchIntent.putExtra("exit", "exit");
		launchIntent.putExtra("type", "channel");
		launchIntent.putExtra("hls", "");
		launchIntent.putExtra("logo", "no");
		startActivity(launchIntent);
		finish();
	}
	
	/**
	 * Same scan as _playFoundLink. vk JSON escapes slashes, so \/ becomes / before launching.
	 */
	public void _playFoundVkLink(final String _source, final double _index, final String _start, final String _end) {
		pos2 = _source.indexOf(_start);
		pos1 = pos2 + _start.length();
		pos = pos1;
		for (int i = 0; i < _source.length(); i++) {
			{
				if (_source.substring((int) (pos1), (int) (pos + 1)).contains(_end)) {
					if (_index == 0) {
						new_url = _source.substring((int) (pos1), (int) (pos));
					}
					NewSource = _source.replace(_source.substring((int) (pos2), (int) (pos)), "");
					if (NewSource.contains(_start)) {
						_playFoundVkLink(NewSource, _index, _start, _end);
						return;
					}
					break;
				}
				pos++;
			}
		}
		launchIntent.setClass(getApplicationContext(), PlayActivity.class);
		launchIntent.putExtra("image_channel", "");
		launchIntent.putExtra("uid_channel", "");
		launchIntent.putExtra("url", new_url.replace("\\/", "/"));
		launchIntent.putExtra("choose_playing", "");
		launchIntent.putExtra("name_channel", "");
		launchIntent.putExtra("server_channel", "");
		launchIntent.putExtra("uid_group", "");
		launchIntent.putExtra("view_channel", "");
		launchIntent.putExtra("name_group", "");
		launchIntent.putExtra("userAgent", Useragent);
		launchIntent.putExtra("referer", Referer);
		launchIntent.putExtra("origin", Origin);
		launchIntent.putExtra("name_server", "");
		launchIntent.putExtra("player", "1");
		launchIntent.putExtra("exit", "exit");
		launchIntent.putExtra("type", "channel");
		launchIntent.putExtra("hls", "");
		launchIntent.putExtra("logo", "no");
		startActivity(launchIntent);
		finish();
	}
	
	/**
	 * Extracts the value between _start and _end the same way as _playFoundLink. If the value
	 * still contains youtube.com, it is fetched with youtubeRequest instead of being launched.
	 * That request's listener scans for hlsManifestUrl and calls back in here.
	 */
	public void _playFoundLinkOrFetchYouTube(final String _source, final double _index, final String _start, final String _end) {
		pos2 = _source.indexOf(_start);
		pos1 = pos2 + _start.length();
		pos = pos1;
		for (int i = 0; i < _source.length(); i++) {
			{
				if (_source.substring((int) (pos1), (int) (pos + 1)).contains(_end)) {
					if (_index == 0) {
						new_url = _source.substring((int) (pos1), (int) (pos));
					}
					NewSource = _source.replace(_source.substring((int) (pos2), (int) (pos)), "");
					if (NewSource.contains(_start)) {
						_playFoundLinkOrFetchYouTube(NewSource, _index, _start, _end);
						return;
					}
					break;
				}
				pos++;
			}
		}
		if (new_url.contains("youtube.com")) {
			youtubeRequest.startRequestNetwork("GET", new_url, "", _youtube_request_listener);
		} else {
			launchIntent.setClass(getApplicationContext(), PlayActivity.class);
			launchIntent.putExtra("image_channel", "");
			launchIntent.putExtra("uid_channel", "");
			launchIntent.putExtra("url", new_url);
			launchIntent.putExtra("choose_playing", "");
			launchIntent.putExtra("name_channel", "");
			launchIntent.putExtra("server_channel", "");
			launchIntent.putExtra("uid_group", "");
			launchIntent.putExtra("view_channel", "");
			launchIntent.putExtra("name_group", "");
			launchIntent.putExtra("userAgent", Useragent);
			launchIntent.putExtra("referer", Referer);
			launchIntent.putExtra("origin", Origin);
			launchIntent.putExtra("name_server", "");
			launchIntent.putExtra("player", "1");
			launchIntent.putExtra("exit", "exit");
			launchIntent.putExtra("type", "channel");
			launchIntent.putExtra("hls", "");
			launchIntent.putExtra("logo", "no");
			startActivity(launchIntent);
			finish();
		}
	}
	
	
	/**
	 * Base64-decodes _data and XORs each decoded byte with a repeating key. The key is the
	 * built-in string followed by _iv. Each XOR result becomes one char of the returned text.
	 */
	private String decrypt(final String _data, final String _iv) {
		String app_cpn = "YOUR_DECRYPT_KEY";
		// A null _iv leaves the key as the built-in string alone rather than throwing.
		String app_array_key = (_iv != null) ? app_cpn.concat(_iv) : app_cpn;
		
		byte[] encryptedData = Base64.decode(_data, Base64.DEFAULT);
		StringBuilder decryptedData = new StringBuilder();
		
		for (int i = 0; i < encryptedData.length; i++) {
			char encodedChar = (char) encryptedData[i];
			// The key repeats by index modulo its length. With a 4-char key, byte 5 uses key char
			// 1.
			char keyChar = app_array_key.charAt(i % app_array_key.length());
			decryptedData.append((char) (encodedChar ^ keyChar));
		}
		
		return decryptedData.toString();
	}
	
	/**
	 * Reads the stream line by line with the platform default charset. Try-with-resources closes
	 * the reader, and the wrapped stream with it, on both exit paths.
	 */
	private String convertStreamToString(final InputStream _inputStream) {
		StringBuilder stringBuilder = new StringBuilder();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(_inputStream))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Every line, including the last, gets a trailing "\n". Lines ending in "\r\n"
				// come back ending in "\n", and an empty stream gives "".
				stringBuilder.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException gives null rather than the partial text, so callers must check for
			// null.
			return null;
		}
		return stringBuilder.toString();
	}
	
	/**
	 * Does nothing for a blank Link. Otherwise it clears both edit fields and sends a GET with
	 * JSON Accept and fixed User-Agent headers.
	 */
	public void _yctv() {
		if (!Link.trim().equals("")) {
			edittext_view_3.setText("");
			edittext_view_2.setText("");
			url = Link;
			map = new HashMap<>();
			map.put("Accept", "application/json");
			map.put("User-Agent", "okhttp/3.12.8");
			// The headers are set on the requestUrl instance before startRequestNetwork so this
			// request carries them.
			requestUrl.setHeaders(map);
			requestUrl.startRequestNetwork("GET", url, "", _requestUrl_request_listener);
		}
	}
	
	/**
	 * Scans like _playFoundLink, but _index picks the field that receives the value: 0 sets
	 * new_url, 1 sets keyiddrm and 2 sets keydrm. Whatever the index, the call ends in a launch
	 * with player "drm2".
	 */
	public void _mpd(final String _source, final double _index, final String _start, final String _end) {
		pos2 = _source.indexOf(_start);
		pos1 = pos2 + _start.length();
		pos = pos1;
		for (int i = 0; i < _source.length(); i++) {
			{
				if (_source.substring((int) (pos1), (int) (pos + 1)).contains(_end)) {
					if (_index == 2) {
						keydrm = _source.substring((int) (pos1), (int) (pos));
					}
					if (_index == 1) {
						keyiddrm = _source.substring((int) (pos1), (int) (pos));
					}
					if (_index == 0) {
						new_url = _source.substring((int) (pos1), (int) (pos));
					}
					NewSource = _source.replace(_source.substring((int) (pos2), (int) (pos)), "");
					if (NewSource.contains(_start)) {
						_mpd(NewSource, _index, _start, _end);
						return;
					}
					break;
				}
				pos++;
			}
		}
		launchIntent.setClass(getApplicationContext(), PlayActivity.class);
		launchIntent.putExtra("image_channel", "");
		launchIntent.putExtra("uid_channel", "");
		launchIntent.putExtra("url", "http".concat(new_url.replace("$", "://")));
		launchIntent.putExtra("choose_playing", "");
		launchIntent.putExtra("name_channel", "");
		launchIntent.putExtra("server_channel", "");
		launchIntent.putExtra("uid_group", "");
		launchIntent.putExtra("view_channel", "");
		launchIntent.putExtra("name_group", "");
		launchIntent.putExtra("userAgent", Useragent);
		launchIntent.putExtra("referer", Referer);
		launchIntent.putExtra("origin", Origin);
		// Both key extras carry whatever keydrm and keyiddrm hold at launch time. Each is an empty
		// string unless an earlier scan with index 2 or 1 filled it.
		launchIntent.putExtra("drm_key", keydrm);
		launchIntent.putExtra("drm_keyid", keyiddrm);
		launchIntent.putExtra("name_server", "");
		launchIntent.putExtra("player", "drm2");
		launchIntent.putExtra("exit", "exit");
		launchIntent.putExtra("type", "channel");
		launchIntent.putExtra("hls", "");
		launchIntent.putExtra("logo", "no");
		startActivity(launchIntent);
		finish();
	}
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		// getLocationInWindow gives coordinates relative to the window, not the screen. Index 0 is
		// x and index 1 is y.
		int[] _location = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int[] _location = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive: min 1 and max 6 give nextInt(6) + 1, which is 1 to 6. If max
		// is less than min, the bound is not positive and nextInt throws IllegalArgumentException.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			// The sparse array can hold false entries for positions that were unchecked, so only
			// entries whose value is true are added.
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input) {
		// Scales by the display density. For example, 16 at a density of 2.0 returns 32.0 pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}
	public void _decrpti() {
	}
}
