/*
 * Derives fresh keys on every call from the key text and a random salt, then encrypts and
 * authenticates, so two calls on the same input give different Base64 texts. Both public pairs
 * share encryptBytes and decryptBytes. The map pair packs the map into bytes with writeMap before
 * encrypting, and unpacks it with readMap after decrypting. Decryption checks the MAC before
 * running AES, and every crypto failure surfaces as a GeneralSecurityException.
 */
package com.sytetix.library.crypto;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password based encryption of strings and of string maps. A fresh random salt and IV are drawn
 * for every call; PBKDF2 turns the key text and the salt into an AES key and an HMAC key. The
 * result is Base64 text of salt | IV | AES-CBC cipher text | HMAC-SHA256 over the three, so a
 * wrong key or a changed text is refused before anything is decrypted.
 * Note the argument order: the String methods take the data first, the map methods the key first.
 */
public final class Crypto {

  private static final Charset UTF8 = Charset.forName("UTF-8");
  private static final int SALT_LENGTH = 16;
  private static final int IV_LENGTH = 16;
  private static final int MAC_LENGTH = 32;
  /**
   * Changing the iteration count changes the derived keys, so texts written with the old count
   * would no longer decrypt.
   */
  private static final int PBKDF2_ITERATIONS = 10000;
  // Half of the derived bits key AES-128, the other half HMAC-SHA256.
  private static final int DERIVED_KEY_BITS = 256;
  private static final int AES_KEY_LENGTH = 16;

  /**
   * One generator, shared by all calls, supplies every salt and IV.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private Crypto() {
  }

  /**
   * The String variants are called where no checked exception is caught, so a failure, a wrong key
   * included, comes out as an IllegalStateException holding the GeneralSecurityException.
   */
  public static String encrypt(String plainText, String key) {
    try {
      return encryptBytes(plainText.getBytes(UTF8), key);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Encryption failed", e);
    }
  }

  public static String decryptStringUsingPbkdf2(String cipherText, String key) {
    try {
      return new String(decryptBytes(cipherText, key), UTF8);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Decryption failed", e);
    }
  }

  /**
   * The map methods let IOException and GeneralSecurityException reach the caller unwrapped.
   */
  public static String encryptHashMap(String key, HashMap<String, String> map)
      throws GeneralSecurityException, IOException {
    return encryptBytes(writeMap(map), key);
  }

  public static HashMap<String, String> decryptToHashMap(String key, String cipherText)
      throws GeneralSecurityException, IOException {
    return readMap(decryptBytes(cipherText, key));
  }

  private static String encryptBytes(byte[] plain, String key) throws GeneralSecurityException {
    byte[] salt = new byte[SALT_LENGTH];
    byte[] iv = new byte[IV_LENGTH];
    RANDOM.nextBytes(salt);
    RANDOM.nextBytes(iv);
    // The 32 derived bytes split in two: bytes 0 to 15 key AES and bytes 16 to 31 key the HMAC,
    // both tied to this salt.
    byte[] derived = deriveKey(key, salt);

    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, aesKey(derived), new IvParameterSpec(iv));
    // PKCS5 padding always adds 1 to 16 bytes: 5 plain bytes become 16, and 16 become 32.
    byte[] encrypted = cipher.doFinal(plain);

    // Example: 5 plain bytes give 16 + 16 + 16 + 32 = 80 bytes, which NO_WRAP Base64 turns into
    // 108 characters with no line breaks.
    byte[] out = new byte[SALT_LENGTH + IV_LENGTH + encrypted.length + MAC_LENGTH];
    System.arraycopy(salt, 0, out, 0, SALT_LENGTH);
    System.arraycopy(iv, 0, out, SALT_LENGTH, IV_LENGTH);
    System.arraycopy(encrypted, 0, out, SALT_LENGTH + IV_LENGTH, encrypted.length);
    // The MAC covers everything written so far (salt, IV and cipher text) and fills the last 32
    // bytes.
    byte[] mac = mac(derived, out, out.length - MAC_LENGTH);
    System.arraycopy(mac, 0, out, out.length - MAC_LENGTH, MAC_LENGTH);
    return Base64.encodeToString(out, Base64.NO_WRAP);
  }

  private static byte[] decryptBytes(String cipherText, String key) throws GeneralSecurityException {
    byte[] in;
    // Malformed Base64 is turned into GeneralSecurityException, so callers handle one exception
    // type.
    try {
      in = Base64.decode(cipherText, Base64.NO_WRAP);
    } catch (IllegalArgumentException e) {
      throw new GeneralSecurityException("Cipher text is not Base64", e);
    }
    // At least one AES block between the header and the MAC.
    if (in.length < SALT_LENGTH + IV_LENGTH + AES_KEY_LENGTH + MAC_LENGTH) {
      // Below 80 bytes no cipher block can remain. The check also keeps the copy ranges and the
      // cipher length below from going negative.
      throw new GeneralSecurityException("Cipher text too short");
    }
    // The stored salt reproduces the keys used when writing. A wrong key text changes both derived
    // halves, so the MAC check fails.
    byte[] salt = Arrays.copyOfRange(in, 0, SALT_LENGTH);
    byte[] derived = deriveKey(key, salt);

    byte[] expectedMac = mac(derived, in, in.length - MAC_LENGTH);
    byte[] givenMac = Arrays.copyOfRange(in, in.length - MAC_LENGTH, in.length);
    // Nothing is decrypted until the MACs match, so padding errors can only arise for text that
    // carries a valid MAC.
    if (!MessageDigest.isEqual(expectedMac, givenMac)) {
      throw new GeneralSecurityException("Wrong key or corrupted cipher text");
    }

    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The IV is taken from bytes 16 to 31 of the input.
    cipher.init(Cipher.DECRYPT_MODE, aesKey(derived),
        new IvParameterSpec(in, SALT_LENGTH, IV_LENGTH));
    // Decrypts only the span between the IV and the MAC; a span that is not a multiple of 16 makes
    // doFinal throw.
    return cipher.doFinal(in, SALT_LENGTH + IV_LENGTH, in.length - SALT_LENGTH - IV_LENGTH - MAC_LENGTH);
  }

  private static byte[] deriveKey(String key, byte[] salt) throws GeneralSecurityException {
    // PBKDF2 over HMAC-SHA1, stretched to 256 bits, which aesKey and mac then split.
    PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt, PBKDF2_ITERATIONS, DERIVED_KEY_BITS);
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    } finally {
      // Clears the spec's copy of the password characters whether or not derivation succeeded.
      spec.clearPassword();
    }
  }

  private static SecretKeySpec aesKey(byte[] derived) {
    return new SecretKeySpec(derived, 0, AES_KEY_LENGTH, "AES");
  }

  private static byte[] mac(byte[] derived, byte[] data, int length) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA256");
    // Keys HMAC-SHA256 with the second 16 derived bytes, so the AES key is never reused for the
    // MAC.
    mac.init(new SecretKeySpec(derived, AES_KEY_LENGTH, derived.length - AES_KEY_LENGTH, "HmacSHA256"));
    mac.update(data, 0, length);
    return mac.doFinal();
  }

  /**
   * Entry count, then each key and value as a length-prefixed UTF-8 string; length -1 stands for
   * null, which packed alarms may hold.
   */
  private static byte[] writeMap(HashMap<String, String> map) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Example: {"a": "b"} packs to 4 + (4 + 1) + (4 + 1) = 14 bytes. HashMap iteration sets the
    // entry order, and readMap does not depend on it.
    out.writeInt(map.size());
    for (Map.Entry<String, String> entry : map.entrySet()) {
      writeString(out, entry.getKey());
      writeString(out, entry.getValue());
    }
    out.flush();
    return bytes.toByteArray();
  }

  private static HashMap<String, String> readMap(byte[] data) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    int size = in.readInt();
    // A negative count is rejected. A count larger than the entries present ends in an
    // EOFException from readInt.
    if (size < 0) {
      throw new IOException("Invalid map size " + size);
    }
    HashMap<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < size; i++) {
      String key = readString(in);
      // A repeated key keeps its last value, and a null key read from length -1 is stored, as
      // HashMap allows.
      map.put(key, readString(in));
    }
    return map;
  }

  private static void writeString(DataOutputStream out, String value) throws IOException {
    // -1 stays distinct from length 0, so an empty string and null come back as different values.
    if (value == null) {
      out.writeInt(-1);
    } else {
      byte[] bytes = value.getBytes(UTF8);
      out.writeInt(bytes.length);
      out.write(bytes);
    }
  }

  private static String readString(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length == -1) {
      return null;
    }
    // The available() bound stops a corrupt length from allocating a huge array before readFully
    // fails.
    if (length < 0 || length > in.available()) {
      throw new IOException("Invalid string length " + length);
    }
    byte[] bytes = new byte[length];
    in.readFully(bytes);
    return new String(bytes, UTF8);
  }
}
