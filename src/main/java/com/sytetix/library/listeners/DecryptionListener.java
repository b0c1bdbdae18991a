package com.sytetix.library.listeners;

import java.util.HashMap;

/**
 * Callbacks for decrypted content. The id names the message or alarm, and the map holds its
 * plaintext fields.
 */
public interface DecryptionListener {
  /**
   * Called when a message has been decrypted.
   * 
   * @param id the id
   * @param decryptedData a map containing the non-encrypted data for the message
   */
  void onMessageDecryption(final String id, final HashMap<String, String> decryptedData);

  /**
   * Called when an alarm has been decrypted.
   * 
   * @param id the id
   * @param decryptedData a map containing the non-encrypted data for the alarm
   */
  void onAlarmDecryption(final String id, final HashMap<String, String> decryptedData);
}
