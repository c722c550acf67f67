/*
 * Loads two bundled native libraries once per process. Before loading, it copies them from app
 * assets into private storage and checks each one against the SHA-256 hash listed in a per-ABI
 * manifest asset. ensureLoaded picks the ABI with selectProcessAbi, then has prepareLibraries read
 * and parse the manifest and reuse or re-extract each library, and finally loads them in array
 * order. The result and any failure stay in static fields, which requireLoaded checks later, so
 * requireLoaded succeeds only after a successful ensureLoaded.
 */
package com.caldetix.pro;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AkoNativeRuntime {
   private static final String TAG = "AKO_NEXT_NATIVE";
   /**
    * Load order follows this array, so libc++_shared.so is loaded before libnext.so.
    */
   private static final String[] LIBRARIES = new String[]{"libc++_shared.so", "libnext.so"};
   /**
    * A manifest line must be exactly a 64-hex-digit hash, then whitespace, then one of the two
    * library names; any other non-blank line rejects the whole manifest.
    */
   private static final Pattern HASH_LINE = Pattern.compile("^([0-9a-fA-F]{64})\\s+(libc\\+\\+_shared\\.so|libnext\\.so)$");
   /**
    * Makes ensureLoaded one-shot: after the first call, later calls return the stored result
    * without retrying, even after a failure.
    */
   private static boolean attempted;
   private static boolean loaded;
   /**
    * Kept as the cause of the IOException thrown by requireLoaded.
    */
   private static Throwable failure;

   private AkoNativeRuntime() {
   }

   public static synchronized boolean ensureLoaded(Context context) {
      if (attempted) {
         return loaded;
      } else {
         // Set before any work so that a failed attempt also counts and is not retried.
         attempted = true;

         boolean result;
         try {
            if (context == null) {
               throw new IOException("Native provider context is unavailable");
            }

            // On API 23 and later the process bitness comes from Process.is64Bit; below that the
            // short-circuit skips that call, and selectProcessAbi falls back to the os.arch name.
            String abi = selectProcessAbi(
               Build.VERSION.SDK_INT,
               Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Process.is64Bit(),
               System.getProperty("os.arch", ""),
               Build.SUPPORTED_32_BIT_ABIS,
               Build.SUPPORTED_64_BIT_ABIS
            );
            if (abi == null) {
               throw new IOException("Protected provider decryption is unavailable for this process ABI: " + System.getProperty("os.arch", "unknown"));
            }

            // Prefers the application context and falls back to the given context when it is null.
            Context appContext = context.getApplicationContext();
            File[] libraries = prepareLibraries(appContext != null ? appContext : context, abi);

            for (File library : libraries) {
               System.load(library.getAbsolutePath());
            }

            loaded = true;
            Log.i("AKO_NEXT_NATIVE", "Bundled protected-provider runtime loaded for " + abi);
            return true;
         } catch (IOException | LinkageError | SecurityException e) {
            failure = e;
            Log.e("AKO_NEXT_NATIVE", "Optional protected-provider runtime unavailable", e);
            result = false;
         }

         return result;
      }
   }

   /**
    * Throws unless an earlier ensureLoaded succeeded, chaining the stored failure, which is null
    * if loading was never attempted.
    */
   public static synchronized void requireLoaded() throws IOException {
      if (!loaded) {
         throw new IOException("This protected stream requires an available native provider decryptor", failure);
      }
   }

   /**
    * Example: os.arch "aarch64" on API 30 with the 64-bit flag set gives "arm64-v8a" if support64
    * lists it; "x86_64" returns null at once; "armv7l" on API 21 gives "armeabi-v7a" if support32
    * lists it.
    */
   static String selectProcessAbi(int sdkInt, boolean supportsRuntime64, String processArchitecture, String[] support32, String[] support64) {
      String architecture = processArchitecture == null ? "" : processArchitecture.toLowerCase(Locale.ROOT);
      boolean is64BitArchitecture = "aarch64".equals(architecture) || "arm64".equals(architecture);
      if (!is64BitArchitecture && !architecture.startsWith("arm")) {
         return null;
      } else {
         // Bitness comes from the runtime flag on API 23 and later and from the architecture name
         // otherwise; the chosen ABI must then appear in the matching supported list.
         boolean is64Bit = sdkInt >= 23 ? supportsRuntime64 : is64BitArchitecture;
         String abi = is64Bit ? "arm64-v8a" : "armeabi-v7a";
         String[] supported = is64Bit ? support64 : support32;
         if (supported != null) {
            for (String candidate : supported) {
               if (abi.equals(candidate)) {
                  return abi;
               }
            }
         }

         return null;
      }
   }

   static synchronized File[] prepareLibraries(Context context, String abi) throws IOException {
      // Only the two ABIs with asset folders pass, so the abi text placed in asset and directory
      // paths is always one of two fixed values.
      if (!"arm64-v8a".equals(abi) && !"armeabi-v7a".equals(abi)) {
         throw new IOException("Unsupported bundled native ABI: " + abi);
      } else {
         String assetPrefix = "ako_native/" + abi + "/";
         byte[] manifestBytes;
         try (InputStream input = context.getAssets().open(assetPrefix + "SHA256SUMS")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int bytesRead;
            while ((bytesRead = input.read(chunk)) != -1) {
               // Caps the manifest at 8192 bytes; the check runs before each write, so an
               // oversized stream stops early.
               if (buffer.size() + bytesRead > 8192) {
                  throw new IOException("Native manifest is too large");
               }

               buffer.write(chunk, 0, bytesRead);
            }

            manifestBytes = buffer.toByteArray();
         }

         Map<String, String> hashes = parseManifest(manifestBytes);
         File filesRoot = context.getFilesDir();
         if (filesRoot == null) {
            throw new IOException("Private native storage is unavailable");
         }

         // The directory name includes the manifest's hash, so a changed manifest lands in a fresh
         // directory instead of reusing old files.
         File abiRoot = new File(filesRoot, "ako-native/" + digest(manifestBytes) + "/" + abi);
         // Rechecks isDirectory after mkdirs fails, because mkdirs also returns false when the
         // directory appeared in the meantime.
         if (!abiRoot.isDirectory() && !abiRoot.mkdirs() && !abiRoot.isDirectory()) {
            throw new IOException("Cannot create private native directory");
         }

         // Canonical paths resolve symbolic links and "..", so this catches a directory that
         // resolves outside getFilesDir.
         String expectedPrefix = filesRoot.getCanonicalPath() + File.separator;
         if (!abiRoot.getCanonicalPath().startsWith(expectedPrefix)) {
            throw new IOException("Native extraction escaped private storage");
         }

         File[] prepared = new File[LIBRARIES.length];

         for (int index = 0; index < LIBRARIES.length; index++) {
            String name = LIBRARIES[index];
            File target = new File(abiRoot, name);
            String targetPath = target.getCanonicalPath();
            if (!targetPath.startsWith(abiRoot.getCanonicalPath() + File.separator)) {
               throw new IOException("Invalid native library path");
            }

            String expectedHash = hashes.get(name);
            // expectedHash is non-null because parseManifest requires every library name. An
            // existing file is reused only when its hash matches; otherwise it is extracted again.
            if (!target.isFile() || !expectedHash.equals(digest(target))) {
               extractVerified(context, assetPrefix + name, target, expectedHash);
            }

            // Runs on every call, including for reused files.
            if (!target.setReadOnly()) {
               throw new IOException("Cannot protect native library: " + name);
            }

            prepared[index] = target;
         }

         return prepared;
      }
   }

   private static Map<String, String> parseManifest(byte[] bytes) throws IOException {
      Map<String, String> result = new LinkedHashMap<>();
      // Splits on LF or CRLF; each line is trimmed before matching, and the hex is lowercased to
      // compare with the output of hex.
      String[] lines = new String(bytes, StandardCharsets.US_ASCII).split("\\r?\\n");

      for (String line : lines) {
         if (!line.trim().isEmpty()) {
            Matcher matcher = HASH_LINE.matcher(line.trim());
            // put returning non-null means a library name appeared twice, which is rejected like a
            // malformed line.
            if (!matcher.matches() || result.put(matcher.group(2), matcher.group(1).toLowerCase(Locale.ROOT)) != null) {
               throw new IOException("Invalid bundled native SHA256SUMS manifest");
            }
         }
      }

      // Since duplicates are already rejected, the size check plus the per-name check confirm that
      // each library has exactly one hash.
      if (result.size() != LIBRARIES.length) {
         throw new IOException("Incomplete native manifest");
      } else {
         for (String library : LIBRARIES) {
            if (!result.containsKey(library)) {
               throw new IOException("Missing native hash: " + library);
            }
         }

         return result;
      }
   }

   private static void extractVerified(Context context, String assetName, File target, String expectedHash) throws IOException {
      // Creates the temporary file in the target's directory so that renameTo stays within one
      // filesystem.
      File temporary = File.createTempFile("ako-native-", ".tmp", target.getParentFile());

      try {
         MessageDigest digest = newDigest();

         try (
            InputStream input = context.getAssets().open(assetName);
            FileOutputStream output = new FileOutputStream(temporary);
         ) {
            byte[] buffer = new byte[32768];

            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
               output.write(buffer, 0, bytesRead);
               digest.update(buffer, 0, bytesRead);
            }

            // Forces the written bytes to storage before verification and rename.
            output.getFD().sync();
         }

         // The hash covers exactly the bytes written, so on a mismatch the temporary file is
         // discarded and any existing target stays untouched.
         if (!expectedHash.equals(hex(digest.digest()))) {
            throw new IOException("Bundled native library failed SHA-256 verification");
         }

         if (!temporary.setReadOnly()) {
            throw new IOException("Cannot protect extracted native library");
         }

         if (!temporary.renameTo(target)) {
            throw new IOException("Cannot install verified native library");
         }
      } finally {
         // After a successful rename the temporary file no longer exists; on any failure the
         // partial file is removed here.
         if (temporary.exists()) {
            temporary.delete();
         }
      }
   }

   private static String digest(File file) throws IOException {
      MessageDigest digest = newDigest();

      try (InputStream input = new FileInputStream(file)) {
         byte[] buffer = new byte[32768];

         int bytesRead;
         while ((bytesRead = input.read(buffer)) != -1) {
            digest.update(buffer, 0, bytesRead);
         }
      }

      return hex(digest.digest());
   }

   private static String digest(byte[] bytes) throws IOException {
      return hex(newDigest().digest(bytes));
   }

   /**
    * Wraps the missing-algorithm case in IOException so callers handle a single exception type.
    */
   private static MessageDigest newDigest() throws IOException {
      try {
         return MessageDigest.getInstance("SHA-256");
      } catch (NoSuchAlgorithmException e) {
         throw new IOException("SHA-256 is unavailable", e);
      }
   }

   private static String hex(byte[] bytes) {
      StringBuilder output = new StringBuilder(bytes.length * 2);

      for (byte value : bytes) {
         // Emits the high nibble, then the low nibble, as lowercase hex; masking removes the sign
         // extension of negative bytes, so byte -1 gives "ff".
         output.append(Character.forDigit((value >>> 4) & 0xF, 16));
         output.append(Character.forDigit(value & 15, 16));
      }

      return output.toString();
   }
}
