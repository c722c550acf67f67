package com.caldetix.pro;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.FirebaseApp;

import java.io.UnsupportedEncodingException;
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

public class DataActivity extends AppCompatActivity {

  private Timer _timer = new Timer();

  private LinearLayout linear1;
  private EditText edittext1;

  private String receivedData = "";
  private String NewToken = "";
  private double pos0 = 0;
  private double pos1 = 0;
  private double pos = 0;
  private String GetResultGeting = "";
  private String url_show = "";
  private String allInfo = "";
  private String useragent = "";
  private String referer = "";
  private String origin = "";
  private String cookes = "";

  private ArrayList<String> list_name = new ArrayList<>();
  private ArrayList<String> list_drm = new ArrayList<>();
  private ArrayList<String> list_referer = new ArrayList<>();
  private ArrayList<String> list_user = new ArrayList<>();
  private ArrayList<String> list_link = new ArrayList<>();
  private ArrayList<HashMap<String, Object>> mapNames = new ArrayList<>();

  private TimerTask t;
  private TimerTask tim;
  private Intent i = new Intent();
  private String payloadText = "";
  private String match = "";

  @Override
  protected void onCreate(Bundle _savedInstanceState) {
    super.onCreate(_savedInstanceState);

    setContentView(R.layout.data);
    initialize(_savedInstanceState);
    FirebaseApp.initializeApp(this);

    initializeLogic();
  }

  @Override
  protected void onDestroy() {
    _timer.cancel();
    super.onDestroy();
  }

  private void initialize(Bundle _savedInstanceState) {
    linear1 = findViewById(R.id.linear1);
    edittext1 = findViewById(R.id.edittext1);
  }

  private void initializeLogic() {
    String data = getIntent().getStringExtra("data");
    if (data != null) {
      edittext1.setText(data);

      if (edittext1.getText().toString().contains("ako_player_exo")) {
        type_player = "ako_player_exo";
      } else if (edittext1.getText().toString().contains("ako_player_web")) {
        type_player = "ako_player_web";
      } else if (edittext1.getText().toString().contains("ako_player_m3u")) {
        type_player = "ako_player_m3u";
      } else {
        type_player = "ako_player_exo";
      }

      if (edittext1.getText().toString().contains("ako_player_app")
          || edittext1.getText().toString().contains("ako_player_exo")
          || edittext1.getText().toString().contains("ako_player_web")
          || edittext1.getText().toString().contains("ako_player_m3u")) {

        tim = new TimerTask() {
          @Override
          public void run() {
            runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    payloadText = edittext1.getText().
                        toString().
                        replace("//", "").
                        replace("ako_player_exo", "").
                        replace("ako_player_web", "").
                        replace("ako_player_m3u", "").
                        replace("xmtv:", "").
                        replace("ako_player_app", "");

                    match = _decodeText(payloadText);

                    i.setClass(getApplicationContext(), LinkActivity.class);
                    i.putExtra("txt", match);
                    i.putExtra("type_player", type_player);
                    startActivity(i);
                    finish();
                  }
                });
          }
        };
        _timer.schedule(tim, 2000);
      } else {

        tim = new TimerTask() {
          @Override
          public void run() {
            runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    i.setClass(getApplicationContext(), PlayActivity.class);
                    i.putExtra("image_channel", "");
                    i.putExtra("uid_channel", "");
                    i.putExtra(
                        "url", edittext1.getText().toString().replace("xmtv://", "").replace("xmtv:", ""));
                    i.putExtra("choose_playing", "");
                    i.putExtra("name_channel", "");
                    i.putExtra("server_channel", "");
                    i.putExtra("uid_group", "");
                    i.putExtra("view_channel", "");
                    i.putExtra("name_group", "");
                    i.putExtra("userAgent", "");
                    i.putExtra("referer", "");
                    i.putExtra("origin", "");
                    i.putExtra("name_server", "");
                    i.putExtra("player", "1");
                    i.putExtra("exit", "exit");
                    i.putExtra("type", "channel");
                    i.putExtra("hls", "");
                    startActivity(i);
                    finish();
                  }
                });
          }
        };
        _timer.schedule(tim, 2000);
      }

    } else {
      edittext1.setText("No data");
    }
  }

  public void _GetData(
      final String _TokenGrabbing,
      final double _KeepGetting,
      final String _StartPositionGeting,
      final String _EndPositionGeting,
      final boolean _CaseSensitive) {
    if (_KeepGetting != 0) {
      NewToken = _TokenGrabbing;
      pos0 = _TokenGrabbing.indexOf(_StartPositionGeting);
      pos1 = _TokenGrabbing.indexOf(_StartPositionGeting) + _StartPositionGeting.length();
      pos = pos1;

      for (int _repeat23 = 0; _repeat23 < _TokenGrabbing.length(); _repeat23++) {
        if (NewToken.substring((int) (pos1), (int) (pos + 1))
            .contains(_EndPositionGeting)) { // end position matches
          GetResultGeting = NewToken.substring((int) (pos1), (int) (pos));
          if (_KeepGetting == 5) {
            player = GetResultGeting;
            break;
          } else if (_KeepGetting == 4) {
            origin = GetResultGeting;
            break;
          } else if (_KeepGetting == 3) {
            referer = GetResultGeting;
            break;
          } else if (_KeepGetting == 2) {
            useragent = GetResultGeting;
            break;
          } else if (_KeepGetting == 1) {
            url_show = GetResultGeting;
            break;
          } else {
            allInfo = allInfo.trim().concat("\n\n".concat(GetResultGeting));
            break;
          }
        } else { // end position doesn't match yet
          // Continue searching the end position
          pos = pos + 1;
        }
      }
    }
    i.putExtra("player", player);
    i.putExtra("url", url_show);
    i.putExtra("referer", referer);
    i.putExtra("useragent", useragent);
    i.putExtra("origin", origin);
    i.putExtra("name", "ako");
    startActivity(i);
    finish();
  }

  private String d = "";
  private String NewSource = "";
  private double pos2 = 0;
  private String player = "";

  public String _decodeText(String _encodedText) {
    byte[] decoded = Base64.decode(_encodedText, Base64.DEFAULT);
    return new String(decoded);
  }

  private String decryptData = "";
  private String type_player = "";

  public String _decryptAES(String _key, String EncryptedText) {
    try {
      decryptData = AESCrypt.decrypt(_key, EncryptedText);
    } catch (Exception ex) {
      SketchwareUtil.showMessage(getApplicationContext(), ex.getMessage());
    }
    return decryptData;
  }

  @Deprecated
  public void showMessage(String _s) {
    Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
  }

  @Deprecated
  public int getLocationX(View _v) {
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
    return random.nextInt(_max - _min + 1) + _min;
  }

  @Deprecated
  public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
    ArrayList<Double> _result = new ArrayList<Double>();
    SparseBooleanArray _arr = _list.getCheckedItemPositions();
    for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
      if (_arr.valueAt(_iIdx)) _result.add((double) _arr.keyAt(_iIdx));
    }
    return _result;
  }

  @Deprecated
  public float getDip(int _input) {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
  }

  @Deprecated
  public int getDisplayWidthPixels() {
    return getResources().getDisplayMetrics().widthPixels;
  }

  @Deprecated
  public int getDisplayHeightPixels() {
    return getResources().getDisplayMetrics().heightPixels;
  }

  // AES Public ******************************************************************************
  /**
   * AES (Advanced Encryption Standard) crypt, implementing an algorithm defined in FIPS PUB 197.
   * Encrypt and decrypt byte[] using a key derived from a string password. An AES initialization
   * vector (IV) is fixed.
   *
   * <p>Example encryption and decryption.
   *
   * <pre>
   * String message = "AndroidCookbook/security/authenticated encryption".
   * String password = "Test";
   * String ciphertext = AESCrypt.encrypt(password, message);
   * String cleartext = AESCrypt.decrypt(password, ciphertext);
   * if (!message.equals(cleartext)) {
   *    throw new Exception("Encrypt/decrypt failed.");
   * }
   * </pre>
   */
  public static final class AESCrypt {

    /** Enables/disables logging of information about the crypto. */
    public static boolean DEBUG_LOG_ENABLED = false;

    private static final String AES_MODE = "AES/CBC/PKCS7Padding";

    // Must be same in encrypter (client) and decrypter (server)
    private static final String CHARSET = "UTF-8";

    // Must be same in encrypter (client) and decrypter (server)
    //  SHA-256 creates a 32 bytes output
    private static final String HASH_ALGORITHM = "SHA-256";

    private static final byte[] ivBytes = {
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00,
      0x00
    };

    /**
     * Generates SecretKeySpec for given password.
     *
     * @param password Password used for creating SecretKeySpec
     * @return SecretKeySpec key for AES encryption
     */
    private static SecretKeySpec generateKey(final String password)
        throws NoSuchAlgorithmException, UnsupportedEncodingException {
      // The key is a single SHA-256 hash of the password. This provides basic protection only.
      final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
      final byte[] bytes = password.getBytes(CHARSET);
      digest.update(bytes, 0, bytes.length);
      final byte[] key = digest.digest();
      log("SHA-256 key ", key);

      final SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
      return secretKeySpec;
    }

    /**
     * Encrypt and encode message using 256-bit AES with key generated from password.
     *
     * @param password used to generated key
     * @param message the thing you want to encrypt assumed String UTF-8
     * @return Base64 encoded CipherText
     * @throws GeneralSecurityException if problems occur during encryption
     */
    public static String encrypt(final String password, final String message)
        throws GeneralSecurityException {

      try {
        final SecretKeySpec key = generateKey(password);

        log("message", message);
        final byte[] cipherText = encrypt(key, ivBytes, message.getBytes(CHARSET));

        // NO_WRAP avoids a trailing line break
        final String encoded = Base64.encodeToString(cipherText, Base64.NO_WRAP);
        log("Base64.NO_WRAP", encoded);
        return encoded;
      } catch (UnsupportedEncodingException e) {
        if (DEBUG_LOG_ENABLED) Log.e(TAG, "UnsupportedEncodingException ", e);
        throw new GeneralSecurityException(e);
      }
    }

    /**
     * More flexible AES encrypt that doesn't encode
     *
     * @param key AES key typically 128, 192 or 256 bit
     * @param iv Initiation Vector
     * @param message in bytes (assumed it's already been decoded)
     * @return Encrypted cipher text (not encoded)
     * @throws GeneralSecurityException if something goes wrong during encryption
     */
    public static byte[] encrypt(final SecretKeySpec key, final byte[] iv, final byte[] message)
        throws GeneralSecurityException {
      final Cipher cipher = Cipher.getInstance(AES_MODE);
      final IvParameterSpec ivSpec = new IvParameterSpec(iv);
      cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
      final byte[] cipherText = cipher.doFinal(message);
      log("cipherText", cipherText);

      return cipherText;
    }

    /**
     * Decrypt and decode ciphertext using 256-bit AES with key generated from password
     *
     * @param password used to generated key
     * @param base64EncodedCipherText the encrypted message encoded with base64
     * @return message in Plain text (String UTF-8)
     * @throws GeneralSecurityException if there's an issue decrypting
     */
    public static String decrypt(final String password, final String base64EncodedCipherText)
        throws GeneralSecurityException {

      try {
        final SecretKeySpec key = generateKey(password);
        log("base64EncodedCipherText", base64EncodedCipherText);
        final byte[] decodedCipherText = Base64.decode(base64EncodedCipherText, Base64.NO_WRAP);
        log("decodedCipherText", decodedCipherText);

        final byte[] decryptedBytes = decrypt(key, ivBytes, decodedCipherText);
        log("decryptedBytes", decryptedBytes);
        final String message = new String(decryptedBytes, CHARSET);
        log("message", message);
        return message;
      } catch (UnsupportedEncodingException e) {
        if (DEBUG_LOG_ENABLED) Log.e(TAG, "UnsupportedEncodingException ", e);
        throw new GeneralSecurityException(e);
      }
    }

    /**
     * More flexible AES decrypt that doesn't encode
     *
     * @param key AES key typically 128, 192 or 256 bit
     * @param iv Initiation Vector
     * @param decodedCipherText in bytes (assumed it's already been decoded)
     * @return Decrypted message cipher text (not encoded)
     * @throws GeneralSecurityException if something goes wrong during decryption
     */
    public static byte[] decrypt(
        final SecretKeySpec key, final byte[] iv, final byte[] decodedCipherText)
        throws GeneralSecurityException {
      final Cipher cipher = Cipher.getInstance(AES_MODE);
      final IvParameterSpec ivSpec = new IvParameterSpec(iv);
      cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
      final byte[] decryptedBytes = cipher.doFinal(decodedCipherText);
      log("decryptedBytes", decryptedBytes);

      return decryptedBytes;
    }

    /**
     * Helper function for printing out bytes in logs
     *
     * @param name label to go before the bytes in logs
     * @param bytes bytes to print in hex e.g. FE66E...
     */
    private static void log(final String name, final byte[] bytes) {
      if (DEBUG_LOG_ENABLED)
        Log.d(TAG, name + "[" + bytes.length + "] [" + bytesToHex(bytes) + "]");
    }

    private static void log(final String name, final String value) {
      if (DEBUG_LOG_ENABLED) Log.d(TAG, name + "[" + value.length() + "] [" + value + "]");
    }

    /**
     * Turns array of bytes into string representing each byte as unsigned hex number.
     *
     * @param bytes Array of bytes to convert to hex string representation.
     * @return Generated hex string.
     */
    private static String bytesToHex(final byte[] bytes) {
      final char[] hexArray = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
      };
      final char[] hexChars = new char[bytes.length * 2];
      int v;
      for (int j = 0; j < bytes.length; j++) {
        v = bytes[j] & 0xFF;
        hexChars[j * 2] = hexArray[v >>> 4];
        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
      }
      return new String(hexChars);
    }

    private static final String TAG = "AESCrypt";

    private AESCrypt() {}
  }

  // AES Public ******************************************************************************

  public void _libraryAES() {}
}
