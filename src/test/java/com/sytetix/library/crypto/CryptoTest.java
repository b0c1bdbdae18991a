/*
 * Round-trips a string and a HashMap through Crypto with one fixed key. It also checks that a
 * different key fails instead of producing text: the string path must throw IllegalStateException,
 * while the map path may throw any exception.
 */
package com.sytetix.library.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * What Crypto encrypts with a key comes back only with the same key; the Base64 text holds
 * neither the plain text nor the key.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoTest {

    private static final String KEY = "user-password";

    @Test
    public void stringRoundTripsAndRejectsWrongKey() {
        String cipherText = Crypto.encrypt("draft message", KEY);
        // The cipher text must not contain a recognizable fragment of the plain text.
        assertFalse(cipherText.contains("draft"));

        assertEquals("draft message", Crypto.decryptStringUsingPbkdf2(cipherText, KEY));
        try {
            Crypto.decryptStringUsingPbkdf2(cipherText, "other-password");
            fail("a wrong key must not decrypt");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void hashMapRoundTripsAndRejectsWrongKey() throws Exception {
        // Packed alarms may hold null values (CryptoHelper.packDecryptedAlarm).
        HashMap<String, String> map = new HashMap<String, String>();
        // The non-ASCII "é" checks that characters outside ASCII survive the round trip.
        map.put("alarm_content", "Bed 12 \u00e9");
        // The null value must come back as a null mapping, not as a missing key or as text.
        // HashMap equality tells these cases apart.
        map.put("alarm_title", null);

        // The argument order differs from encrypt: here the key comes first.
        String cipherText = Crypto.encryptHashMap(KEY, map);

        assertEquals(map, Crypto.decryptToHashMap(KEY, cipherText));
        try {
            Crypto.decryptToHashMap("other-password", cipherText);
            fail("a wrong key must not decrypt");
        } catch (Exception expected) {
        }
    }
}
