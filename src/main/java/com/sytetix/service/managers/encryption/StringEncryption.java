/*
 * Turns a stored Base64 cipher text back into its UTF-8 plain text, given the pass phrase; there
 * is no encryption counterpart. The class has only static members and cannot be instantiated.
 */
package com.sytetix.service.managers.encryption;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The deprecated string encryption that older versions stored the password with: AES in ECB mode
 * under a key hashed from the pass phrase (the first 128 bits of its SHA-256), without salt, IV or
 * authentication, the cipher text Base64 encoded. Only decryption is left, for moving such a
 * password to com.sytetix.library.crypto.Crypto (SytetixService.onVersionUpdate).
 */
public final class StringEncryption {

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * AES-128: only the first 16 of the 32 SHA-256 bytes become the key.
	 */
	private static final int KEY_LENGTH_BYTES = 16;

	private StringEncryption() {
	}

	/**
	 * @param key        the pass phrase the text was encrypted with
	 * @param cipherText the stored, Base64 encoded cipher text
	 * @return the plain text
	 * @throws GeneralSecurityException when the text is not Base64 or does not decrypt under the key
	 */
	public static String decrypt(String key, String cipherText) throws GeneralSecurityException {
		byte[] encrypted;
		try {
			encrypted = Base64.decode(cipherText, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// Base64 format errors are rethrown as a GeneralSecurityException, so callers catch a
			// single exception type for every failure.
			throw new GeneralSecurityException("Cipher text is not Base64", e);
		}
		byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyHash, 0, KEY_LENGTH_BYTES, "AES"));
		// doFinal removes the PKCS5 padding. A wrong key usually surfaces here as a
		// BadPaddingException, which is a GeneralSecurityException.
		return new String(cipher.doFinal(encrypted), UTF_8);
	}
}
