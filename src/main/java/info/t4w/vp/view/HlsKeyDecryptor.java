/*
 * Tries native routines in a fixed order and returns the first result of at least 16 bytes, with
 * decryptKey as the only entry point. Any Throwable from the native calls yields null.
 */
package info.t4w.vp.view;

import android.util.Log;

/**
 * 通过 JNI 解密 HLS key。
 */
public class HlsKeyDecryptor {
    private static final String TAG = "HlsKeyDecryptor";

    public static native byte[] d0(byte[] encrypted);
    public static native byte[] d2(byte[] encrypted);
    public static native boolean d1(byte[] keyData, int mode);

    /**
     * 解密 HLS key：d1 判定为模式 1 时先试 d0，判定为模式 2 时再试 d2，都不成功再依次 fallback 到 d0、d2。
     * @param encryptedKey 原始加密的 key 数据
     * @return 解密后的 key（成功时至少 16 字节）；最后的 d2 fallback 结果不论长度都原样返回；出错或输入为空返回 null
     */
    public static byte[] decryptKey(byte[] encryptedKey) {
        // Empty input returns null before any native call.
        if (encryptedKey == null || encryptedKey.length == 0) return null;
        try {
            byte[] decrypted = null;
            if (d1(encryptedKey, 1)) {
                decrypted = d0(encryptedKey);
                // A null or shorter result falls through to the next attempt instead of failing.
                if (decrypted != null && decrypted.length >= 16) {
                    Log.i(TAG, "Decrypted via d0 (mode 1), len=" + decrypted.length);
                    return decrypted;
                }
            }
            if (d1(encryptedKey, 2)) {
                decrypted = d2(encryptedKey);
                if (decrypted != null && decrypted.length >= 16) {
                    Log.i(TAG, "Decrypted via d2 (mode 2), len=" + decrypted.length);
                    return decrypted;
                }
            }
            // Runs whatever d1 returned, so d0 can run twice on the same input.
            decrypted = d0(encryptedKey);
            if (decrypted != null && decrypted.length >= 16) {
                Log.i(TAG, "Decrypted via d0 fallback, len=" + decrypted.length);
                return decrypted;
            }
            // Returned even if null or short, for example a 5-byte array, so callers must check
            // the length.
            decrypted = d2(encryptedKey);
            if (decrypted != null && decrypted.length >= 16) {
                Log.i(TAG, "Decrypted via d2 fallback, len=" + decrypted.length);
            }
            return decrypted;
        } catch (Throwable e) {
            Log.e(TAG, "Error decrypting key: " + e.getMessage(), e);
            return null;
        }
    }
}
