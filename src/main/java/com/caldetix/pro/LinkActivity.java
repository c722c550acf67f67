/*
 * Reads a JSON array from the "txt" extra, takes its first object and hands the stream to one of
 * three player screens picked by the "type_player" extra, then finishes itself so it never stays
 * in the back stack. onCreate copies the caller's extras into the shared intent field first, so
 * each branch layers its own extras on top of them. The "ako_player_m3u" branch stores headers in
 * the "s" preferences instead of in extras, while the "ako_tv" and default branches ask
 * AkoV2EndpointRegistry whether the player mode is on before launching PlayActivity. _GetData and
 * _voe_sx cut a value out of text between a marker and a terminator and also launch PlayActivity,
 * and AESCrypt supplies the password-based decryption behind _decryptAES.
 */
package com.caldetix.pro;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class LinkActivity extends AppCompatActivity {
	
	private String NewToken = "";
	/**
	 * Scan cursors shared by _GetData and _voe_sx: pos1 stays at the first character after the
	 * marker while pos walks forward to find the terminator.
	 */
	private double pos0 = 0;
	private double pos1 = 0;
	private double pos = 0;
	private String GetResultGeting = "";
	private String player = "";
	private String origin = "";
	private String referer = "";
	private String useragent = "";
	private String url_show = "";
	private String allInfo = "";
	private String match = "";
	private String d = "";
	private HashMap<String, Object> m = new HashMap<>();
	private String userAgent = "";
	private String url = "";
	private String decryptData = "";
	private double pos2 = 0;
	private String new_url = "";
	private String NewSource = "";
	private HashMap<String, Object> map = new HashMap<>();
	private String name = "";
	private String txt = "";
	private String drm = "";
	private boolean isVpnConnected = false;
	private String drm_key = "";
	private String player1 = "";
	private String players = "";
	private String cookies = "";
	
	private ArrayList<HashMap<String, Object>> channel_listmap = new ArrayList<>();
	
	/**
	 * The single outgoing intent reused by every launch path; it already holds the caller's extras
	 * when any branch adds to it.
	 */
	private Intent intent = new Intent();
	private Intent x = new Intent();
	/**
	 * Opened in initialize as the private "s" file; the m3u branch writes request headers into it.
	 */
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.link);
		initialize(_savedInstanceState);
		// Copy the incoming intent's extras into the outgoing intent
		PlayerRouteUtils.copyAll(getIntent(), intent);
		FirebaseApp.initializeApp(this);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		prefs = getSharedPreferences("s", MODE_PRIVATE);
	}
	
	private void initializeLogic() {
		_dialogTheme();
		// Three exact values pick a special branch; every other value falls through to the default
		// branch at the end.
		if (getIntent().getStringExtra("type_player").equals("ako_player_web")) {
			final String txt = getIntent().getStringExtra("txt");
			try {
				// Only element 0 is read. An empty array, non-JSON text or a key missing for
				// getString throws, and the catch finishes the screen without launching anything.
				JSONArray jsonArray = new JSONArray(txt);
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				final String name_server = jsonObject.getString("name_server");
				final String url_channel = jsonObject.getString("url_channel");
				final String referer = jsonObject.getString("referer");
				final String userAgent = jsonObject.getString("userAgent");
				final String origin = jsonObject.getString("origin");
				// PlayerActivity receives only the channel URL, under the key "link" rather than
				// "url".
				intent.setClass(getApplicationContext(), PlayerActivity.class);
				intent.putExtra("link", url_channel);
				startActivity(intent);
				// Finishing right after startActivity keeps this screen out of the back stack, so
				// Back returns to the caller.
				finish();
			} catch(Exception e) {
				e.printStackTrace();
				finish();
			}
		}
		else {
			if (getIntent().getStringExtra("type_player").equals("ako_player_m3u")) {
				final String txt = getIntent().getStringExtra("txt");
				try {
					JSONArray jsonArray = new JSONArray(txt);
					JSONObject jsonObject = jsonArray.getJSONObject(0);
					final String name_server = jsonObject.getString("name_server");
					final String url_channel = jsonObject.getString("url_channel");
					final String referer = jsonObject.getString("referer");
					final String userAgent = jsonObject.getString("userAgent");
					final String origin = jsonObject.getString("origin");
					intent.setClass(getApplicationContext(), ViewActivity.class);
					// Each commit writes synchronously, so all three header values are stored
					// before startActivity runs.
					prefs.edit().putString("useragent", userAgent).commit();
					prefs.edit().putString("referer", referer).commit();
					prefs.edit().putString("origin", origin).commit();
					intent.putExtra("title", name_server);
					intent.putExtra("url", url_channel);
					intent.putExtra("cookie", "");
					startActivity(intent);
					finish();
				} catch(Exception e) {
					e.printStackTrace();
					finish();
				}
			}
			else {
				if (getIntent().getStringExtra("type_player").equals("ako_tv")) {
					final String txt = getIntent().getStringExtra("txt");
					try {
						JSONArray jsonArray = new JSONArray(txt);
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						final String name_server = jsonObject.optString("name_server", jsonObject.optString("name", "السيرفر"));
						final String url_channel = jsonObject.optString("url_channel", jsonObject.optString("link", jsonObject.optString("url", "")));
						final String referer = jsonObject.optString("referer", "");
						final String userAgent = jsonObject.optString("userAgent", jsonObject.optString("user_agent", ""));
						final String origin = jsonObject.optString("origin", "");
						// The player mode defaults to "20" when "player" is absent; the same value
						// is checked against the registry and forwarded as the "player" extra.
						final String playType = jsonObject.optString("player", "20");
						final String cookie = jsonObject.optString("cookies", jsonObject.optString("cookie", ""));
						// "drm_key" wins over "drm" when both keys are present; the same
						// preference order applies to "cookies" over "cookie".
						final String drm = jsonObject.optString("drm_key", jsonObject.optString("drm", ""));
						final String findM3u8 = jsonObject.optString("find_m3u8", "");
						final String authentication = jsonObject.optString("authentication", "");
						// A disabled mode shows a long toast and finishes without launching; the
						// return skips the launch code and the catch is never involved.
						if (!AkoV2EndpointRegistry.isPlayerModeEnabled(this, playType)) {
							Toast.makeText(this, "نوع التشغيل المطلوب متوقف حاليًا", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						// The empty-string extras overwrite any same-named values copied from the
						// caller in onCreate, so PlayActivity never sees stale channel data from
						// them.
						intent.setClass(getApplicationContext(), PlayActivity.class);
						intent.putExtra("image_channel", "");
						intent.putExtra("uid_channel", "");
						intent.putExtra("url", url_channel);
						intent.putExtra("choose_playing", "");
						intent.putExtra("name_channel", "");
						intent.putExtra("server_channel", "");
						intent.putExtra("uid_group", "");
						intent.putExtra("view_channel", "");
						intent.putExtra("name_group", "");
						intent.putExtra("userAgent", userAgent);
						intent.putExtra("referer", referer);
						intent.putExtra("origin", origin);
						// The raw JSON text is forwarded unchanged, so PlayActivity can read
						// fields this screen does not unpack.
						intent.putExtra("txt", getIntent().getStringExtra("txt"));
						intent.putExtra("name_server", name_server);
						intent.putExtra("drm", drm);
						intent.putExtra("find_m3u8", findM3u8);
						intent.putExtra("authentication", authentication);
						intent.putExtra("player", playType);
						intent.putExtra("exit", "");
						// "ako_tv" is the only value that sets this marker; the default branch
						// sends the same keys but with type "txt".
						intent.putExtra("type", "ako_tv");
						intent.putExtra("hls", "");
						intent.putExtra("cookie", cookie);
						intent.putExtra("logo", "yes");
						startActivity(intent);
						finish();
					} catch(Exception e) {
						e.printStackTrace();
						finish();
					}
				}
				else {
					// Default branch for any other "type_player" value; it parses exactly like the
					// "ako_tv" branch.
					final String txt = getIntent().getStringExtra("txt");
					try {
						JSONArray jsonArray = new JSONArray(txt);
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						final String name_server = jsonObject.optString("name_server", jsonObject.optString("name", "السيرفر"));
						final String url_channel = jsonObject.optString("url_channel", jsonObject.optString("link", jsonObject.optString("url", "")));
						final String referer = jsonObject.optString("referer", "");
						final String userAgent = jsonObject.optString("userAgent", jsonObject.optString("user_agent", ""));
						final String origin = jsonObject.optString("origin", "");
						final String playType = jsonObject.optString("player", "20");
						final String cookie = jsonObject.optString("cookies", jsonObject.optString("cookie", ""));
						final String drm = jsonObject.optString("drm_key", jsonObject.optString("drm", ""));
						final String findM3u8 = jsonObject.optString("find_m3u8", "");
						final String authentication = jsonObject.optString("authentication", "");
						if (!AkoV2EndpointRegistry.isPlayerModeEnabled(this, playType)) {
							Toast.makeText(this, "نوع التشغيل المطلوب متوقف حاليًا", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
						intent.setClass(getApplicationContext(), PlayActivity.class);
						intent.putExtra("image_channel", "");
						intent.putExtra("uid_channel", "");
						intent.putExtra("url", url_channel);
						intent.putExtra("choose_playing", "");
						intent.putExtra("name_channel", "");
						intent.putExtra("server_channel", "");
						intent.putExtra("uid_group", "");
						intent.putExtra("view_channel", "");
						intent.putExtra("name_group", "");
						intent.putExtra("cookie", cookie);
						intent.putExtra("userAgent", userAgent);
						intent.putExtra("referer", referer);
						intent.putExtra("origin", origin);
						intent.putExtra("txt", getIntent().getStringExtra("txt"));
						intent.putExtra("name_server", name_server);
						intent.putExtra("drm", drm);
						intent.putExtra("find_m3u8", findM3u8);
						intent.putExtra("authentication", authentication);
						intent.putExtra("player", playType);
						intent.putExtra("exit", "");
						intent.putExtra("type", "txt");
						intent.putExtra("hls", "");
						intent.putExtra("logo", "yes");
						startActivity(intent);
						finish();
					} catch(Exception e) {
						e.printStackTrace();
						finish();
					}
				}
			}
		}
	}

	
	public void _GetData(final String _get, final double _index, final String _search_url_String, final String _start_Play_String, final boolean _isNumber) {
		if (_index != 0) {
			// Keeps the whole input and, in pos0, where the marker starts; the extraction itself
			// uses only pos and pos1.
			NewToken = _get;
			pos0 = _get.indexOf(_search_url_String);
			pos = _get.indexOf(_search_url_String) + _search_url_String.length();
			pos1 = pos;
			for(int _repeat9 = 0; _repeat9 < _get.length(); _repeat9++) {
				// The window runs from the value start up to and including the current character,
				// so a terminator of several characters matches once it lies fully inside the
				// window.
				if (_get.substring((int)pos1, (int)(pos + 1)).indexOf(_start_Play_String) != -1) {
					GetResultGeting = _get.substring((int)pos1, (int)pos);
					// Indexes 1 to 5 map to url_show, useragent, referer, origin and player; any
					// other nonzero value, such as 6, goes to the else branch and is appended to
					// allInfo.
					if (_index == 5) {
						player = GetResultGeting;
						break;
					}
					if (_index == 4) {
						origin = GetResultGeting;
						break;
					}
					if (_index == 3) {
						referer = GetResultGeting;
						break;
					}
					if (_index == 2) {
						useragent = GetResultGeting;
						break;
					}
					if (_index == 1) {
						url_show = GetResultGeting;
						break;
					}
					else {
						// Trims the existing text and then adds a blank line before the new value,
						// so entries are separated by an empty line.
						allInfo = allInfo.trim().concat("\n\n".concat(GetResultGeting));
						break;
					}
				}
				pos++;
			}
		}
		// The launch happens whether or not a value was found, using whatever the fields hold,
		// including values left by earlier calls.
		intent.setClass(getApplicationContext(), PlayActivity.class);
		intent.putExtra("image_channel", "");
		intent.putExtra("uid_channel", "");
		intent.putExtra("url", url_show);
		intent.putExtra("choose_playing", "");
		intent.putExtra("name_channel", player);
		intent.putExtra("server_channel", "");
		intent.putExtra("uid_group", "");
		intent.putExtra("view_channel", "");
		intent.putExtra("name_group", "");
		intent.putExtra("userAgent", useragent);
		intent.putExtra("referer", referer);
		intent.putExtra("origin", origin);
		intent.putExtra("txt", getIntent().getStringExtra("txt"));
		// The player field supplies both the channel name and the server name, while the "player"
		// extra is fixed to "txt".
		intent.putExtra("name_server", player);
		intent.putExtra("player", "txt");
		intent.putExtra("exit", "");
		intent.putExtra("type", "");
		intent.putExtra("hls", "");
		startActivity(intent);
		finish();
	}
	
	
	/**
	 * Returns the plaintext from AESCrypt.decrypt. On any exception the message is shown as a
	 * toast and decryptData is returned unchanged, so the caller gets the field's previous value.
	 */
	public String _decryptAES(final String _secret, final String _cipher) {
		try {
			decryptData = AESCrypt.decrypt(_secret, _cipher);
		} catch(Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), e.getMessage());
		}
		return decryptData;
	}
	

	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}

	@Deprecated
	public int getLocationX(View _v) {
		// Coordinates are relative to the window that holds the view, not to the whole screen.
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}

	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}

	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Both bounds are inclusive: min 3, max 5 gives nextInt(3)+3, so 3, 4 or 5. A max below
		// min makes nextInt throw IllegalArgumentException.
		return random.nextInt(_max - _min + 1) + _min;
	}

	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			// The sparse array can keep entries whose value is false, so only positions still
			// marked true are returned.
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}

	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels with the display density; 16 dp at density 2.0 gives 32.0.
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

	@Override
	public void setContentView(int View) {
		// The extra defaults to true, so the screen is a dialog unless the caller passes false.
		if (getIntent().getBooleanExtra("dialogTheme", true)){
			
			// Window features and the theme take effect only when set before super.setContentView
			// adds content, which is why they come first here.
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
			setTheme(R.style.Theme_AppCompat_Light_Dialog);
			setFinishOnTouchOutside(true);
			// Make the dialog-themed activity translucent through hidden Activity methods
			try
			{
				Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions", new Class[] {  });
				getActivityOptions.setAccessible(true);
				Object options = getActivityOptions.invoke(this, new Object[] { });
				
				Class<?>[] classes = Activity.class.getDeclaredClasses();
				Class<?> translucentConversionListenerClass = null;
				// Matches the nested class by part of its simple name; if several match, the last
				// one wins.
				for (Class<?> clazz : classes) {
					if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
						translucentConversionListenerClass = clazz;
					}
				}
				Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClass, ActivityOptions.class);
				convertToTranslucent.setAccessible(true);
				// A null listener is passed, so nothing is notified when the conversion finishes.
				convertToTranslucent.invoke(this, null, options);
			} catch (Throwable t) {
			}
		}
		// Runs on both paths, and after a swallowed reflection failure too, so the layout is
		// always set.
		super.setContentView(View);
	}

	public void _dialogTheme() {
	}


	/**
	 * Derives an AES key from the SHA-256 digest of the password's UTF-8 bytes, runs AES in CBC
	 * mode with PKCS7 padding and the shared ivBytes, and carries ciphertext as single-line
	 * Base64. The string overloads wrap the byte overloads, and decrypt undoes encrypt when given
	 * the same password.
	 */
	public static final class AESCrypt {
	    private static final String TAG = "AESCrypt";
	    private static final String HASH_ALGORITHM = "SHA-256";
	    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
	    private static final String CHARSET = "UTF-8";

	    
	    /**
	     * Sixteen bytes, one AES block, the length IvParameterSpec must have for CBC; encrypt and
	     * decrypt both use this one array.
	     */
	    private static final byte[] ivBytes = {
	            0x00, 0x00, 0x00, 0x00,
	            0x00, 0x00, 0x00, 0x00,
	            0x00, 0x00, 0x00, 0x00,
	            0x00, 0x00, 0x00, 0x00};

	    /**
	     * Public and mutable; when set, the log helpers write lengths, plaintext and hex dumps to
	     * logcat under TAG.
	     */
	    public static boolean DEBUG_LOG_ENABLED = false;

	    private AESCrypt() {
	    }

	    /**
	     * SHA-256 always yields 32 bytes, so any password length produces a 256-bit AES key.
	     */
	    private static SecretKeySpec generateKey(final String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
	        final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
	        final byte[] bytes = password.getBytes(CHARSET);
	        digest.update(bytes, 0, bytes.length);
	        final byte[] key = digest.digest();
	        final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
	        return secretKeySpec;
	    }

	    public static String encrypt(final String password, final String message) throws GeneralSecurityException {

	        try {
	            final SecretKeySpec key = generateKey(password);

	            log("message", message);

	            final byte[] cipherText = encrypt(key, ivBytes, message.getBytes(CHARSET));

	            // NO_WRAP keeps the output on one line, and decrypt decodes with the same flag.
	            final String encoded = Base64.encodeToString(cipherText, Base64.NO_WRAP);
	            log("Base64.NO_WRAP", encoded);
	            return encoded;
	        } catch (UnsupportedEncodingException e) {
	            if (DEBUG_LOG_ENABLED) {
	                Log.e(TAG, "UnsupportedEncodingException ", e);
	            }
	            throw new GeneralSecurityException(e);
	        }
	    }

	    public static byte[] encrypt(final SecretKeySpec key, final byte[] iv, final byte[] message) throws GeneralSecurityException {
	        final Cipher cipher = Cipher.getInstance(AES_MODE);
	        final AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
	        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
	        final byte[] cipherText = cipher.doFinal(message);
	        log("cipherText", cipherText);
	        return cipherText;
	    }

	    public static String decrypt(final String password, String base64EncodedCipherText) throws GeneralSecurityException {
	        try {
	            final SecretKeySpec key = generateKey(password);
	            log("base64EncodedCipherText", base64EncodedCipherText);

	            // Malformed Base64 makes Base64.decode throw the unchecked
	            // IllegalArgumentException, which passes through this method; _decryptAES catches
	            // it as a plain Exception.
	            final byte[] decodedCipherText = Base64.decode(base64EncodedCipherText, Base64.NO_WRAP);
	            log("decodedCipherText", decodedCipherText);

	            final byte[] decryptedBytes = decrypt(key, ivBytes, decodedCipherText);
	            log("decryptedBytes", decryptedBytes);

	            final String message = new String(decryptedBytes, CHARSET);
	            log("message", message);

	            return message;
	        } catch (UnsupportedEncodingException e) {
	            if (DEBUG_LOG_ENABLED) {
	                Log.e(TAG, "UnsupportedEncodingException ", e);
	            }
	            throw new GeneralSecurityException(e);
	        }
	    }

	    public static byte[] decrypt(final SecretKeySpec key, final byte[] iv, final byte[] decodedCipherText) throws GeneralSecurityException {
	        final Cipher cipher = Cipher.getInstance(AES_MODE);
	        final AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
	        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
	        // A wrong password usually shows up here as a failed PKCS7 padding check, thrown as
	        // BadPaddingException.
	        final byte[] decryptedBytes = cipher.doFinal(decodedCipherText);
	        log("decryptedBytes", decryptedBytes);
	        return decryptedBytes;
	    }

	    private static void log(String what, byte[] bytes) {
	        if (DEBUG_LOG_ENABLED) {
	            Log.d(TAG, what + "[" + bytes.length + "] [" + bytesToHex(bytes) + "]");
	        }
	    }

	    private static void log(String what, String value) {
	        if (DEBUG_LOG_ENABLED) {
	            Log.d(TAG, what + "[" + value.length() + "] [" + value + "]");
	        }
	    }

	    /**
	     * Each byte becomes two uppercase hex digits. Masking with 0xF0 before the unsigned shift
	     * drops sign extension: byte 0xA7 (-89) gives hi 10 and lo 7, so "A7".
	     */
	    private static String bytesToHex(byte[] data) {
	        final char[] chars = "0123456789ABCDEF".toCharArray();
	        char[] out = new char[data.length * 2];
	        for (int i = 0; i < data.length; i++) {
	            byte current = data[i];
	            int hi = (current & 0xF0) >>> 4;
	            int lo = current & 0x0F;
	            out[i * 2] = chars[hi];
	            out[i * 2 + 1] = chars[lo];
	        }
	        return new String(out);
	    }
	}

	/**
	 * Works like _GetData but fills name (index 0), new_url, userAgent and the other fields, and
	 * repeats after each match. Trace: "n=A;n=B;" with marker "n=" and terminator ";" sets name to
	 * "A", removes "n=A" to leave ";n=B;", finds the marker again and recurses, where name becomes
	 * "B", so the last occurrence wins.
	 */
	public void _voe_sx(final String _content, final double _index, final String _search_url_String, final String _start_Play_String) {
		pos2 = _content.indexOf(_search_url_String);
		pos = _content.indexOf(_search_url_String) + _search_url_String.length();
		pos1 = pos;
		for(int _repeat9 = 0; _repeat9 < _content.length(); _repeat9++) {
			if (_content.substring((int)pos1, (int)(pos + 1)).indexOf(_start_Play_String) != -1) {
				if (_index == 5) {
					player = _content.substring((int)pos1, (int)pos);
				}
				if (_index == 4) {
					origin = _content.substring((int)pos1, (int)pos);
				}
				if (_index == 3) {
					referer = _content.substring((int)pos1, (int)pos);
				}
				if (_index == 2) {
					userAgent = _content.substring((int)pos1, (int)pos);
				}
				if (_index == 1) {
					new_url = _content.substring((int)pos1, (int)pos);
				}
				if (_index == 0) {
					name = _content.substring((int)pos1, (int)pos);
				}
				// The removed span runs from the marker start to just before the terminator;
				// String.replace removes every identical copy of that span, not only the first.
				NewSource = _content.replace(_content.substring((int)(pos2), (int)(pos)), "");
				if (NewSource.indexOf(_search_url_String) != -1) {
					_voe_sx(NewSource, _index, _search_url_String, _start_Play_String);
				}
				break;
			}
			pos++;
		}
		intent.setClass(getApplicationContext(), PlayActivity.class);
		intent.putExtra("image_channel", "");
		intent.putExtra("uid_channel", "");
		intent.putExtra("url", new_url);
		intent.putExtra("choose_playing", "");
		intent.putExtra("name_channel", "");
		intent.putExtra("server_channel", "");
		intent.putExtra("uid_group", "");
		intent.putExtra("view_channel", "");
		intent.putExtra("name_group", "");
		intent.putExtra("userAgent", userAgent);
		intent.putExtra("referer", referer);
		intent.putExtra("origin", origin);
		intent.putExtra("txt", getIntent().getStringExtra("txt"));
		intent.putExtra("name_server", name);
		intent.putExtra("player", "txt");
		intent.putExtra("exit", "");
		intent.putExtra("type", "");
		intent.putExtra("hls", "");
		// Unlike _GetData, this launch also sets "logo" to "yes".
		intent.putExtra("logo", "yes");
		startActivity(intent);
		finish();
	}

	/**
	 * Gives the view a rounded background that shows a coloured border while pressed. At rest the
	 * stroke uses _stroke width in the fill colour _color, and on press it uses _strokecliced
	 * width in _StrokeColor. Color.parseColor throws IllegalArgumentException for a colour string
	 * it cannot parse.
	 */
	public void _Click_Effect(final View _view, final String _StrokeColor, final String _color, final String _presedColor, final double _CornerRadius, final double _stroke, final double _strokecliced) {
		_view.setBackground(new GradientDrawable() {
			// The anonymous subclass adds a builder that sets radius, stroke and fill and returns
			// itself, so each drawable is made in one expression.
			public GradientDrawable getIns(int a, int b, int c, int d) {
				this.setCornerRadius(a);
				this.setStroke(b, c);
				this.setColor(d);
				return this;
			}
		}.getIns((int)_CornerRadius, (int) _stroke, Color.parseColor(_color), Color.parseColor(_color)));
		_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case android.view.MotionEvent.ACTION_DOWN:
					{
						_view.setBackground(new GradientDrawable() {
							public GradientDrawable getIns(int a, int b, int c, int d) {
								this.setCornerRadius(a);
								this.setStroke(b, c);
								this.setColor(d);
								return this;
							}
						}.getIns((int)_CornerRadius, (int) _strokecliced, Color.parseColor(_StrokeColor), Color.parseColor(_color)));
						break;
					}
					// UP and CANCEL both restore the resting look, so a gesture taken over by a
					// parent, such as a scroll, does not leave the view in its pressed state.
					case android.view.MotionEvent.ACTION_UP:
					case android.view.MotionEvent.ACTION_CANCEL:
					{
						_view.setBackground(new GradientDrawable() {
							public GradientDrawable getIns(int a, int b, int c, int d) {
								this.setCornerRadius(a);
								this.setStroke(b, c);
								this.setColor(d);
								return this;
							}
						}.getIns((int)_CornerRadius, (int) _stroke, Color.parseColor(_color), Color.parseColor(_color)));
						break;
					}
				}
				// Returning false leaves the event unconsumed, so the view's normal click handling
				// still runs.
				return false;
			}
		});
	}
	
	public void _libraryAES() {
	}
	
}
