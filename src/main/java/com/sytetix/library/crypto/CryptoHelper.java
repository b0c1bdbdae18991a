/*
 * Converts the decrypted fields of alarms and messages to and from string maps under fixed key
 * names, so each pack method and its unpack counterpart must use the same keys. Pack reads the
 * object's getters; unpack writes the map's values back through setters and then sets the
 * encryption state.
 */
package com.sytetix.library.crypto;

import com.sytetix.library.beans.SytetixAlarm;
import com.sytetix.library.beans.SytetixMessage;

import java.util.HashMap;

/**
 * This class is responsible to handle the packing and the unpacking of decrypted data fields
 * of messages and alarms to and from a HashMap.
 */
public class CryptoHelper {

    /**
     * Pack decrypted fields from an alarm to a HashMap in order to encrypt them, and to unpack them later on
     * @param alarm - an alarm object with decrypted details that we would like to put in a HashMap
     * @return a HashMap with decrypted data
     */
    public static HashMap<String,String> packDecryptedAlarm(SytetixAlarm alarm) {
        HashMap<String,String> decryptedHashMap = new HashMap<String,String>();
        // Content, location and title are always put, even when null, since HashMap accepts null
        // values; only metadata is left out when null.
        decryptedHashMap.put("alarm_content", alarm.getContent());
        decryptedHashMap.put("alarm_location", alarm.getLocation());
        decryptedHashMap.put("alarm_title", alarm.getTitle());
        String metadata = alarm.getMetadata();
        if (metadata != null) decryptedHashMap.put("alarm_metadata", metadata);
        return decryptedHashMap;
    }

    /**
     * Pack decrypted fields from a message to a HashMap in order to encrypt them, and to unpack them later on
     * @param message - a message object with decrypted details that we would like to put in a HashMap
     * @return a HashMap with decrypted data
     */
    public static HashMap<String,String> packDecryptedMessage(SytetixMessage message) {
        HashMap<String,String> decryptedMap = new HashMap<String,String>();
        decryptedMap.put("message_content", message.getContent());
        String metadata = message.getMetadata();
        if (metadata != null) decryptedMap.put("message_metadata", metadata);
        return decryptedMap;
    }

    /**
     * Unpack decryption fields for a message from a HashMap
     */
    public static void unpackDecryptedMessage(SytetixMessage message, HashMap<String,String> decryptedMap) {
        // A missing key makes get return null, so an absent field clears that value on the
        // message.
        message.setContent(decryptedMap.get("message_content"));
        message.setMetadata(decryptedMap.get("message_metadata"));
        // Set to 1 after the fields, whichever keys were present.
        message.setEncryptionState(1);
    }

    /**
     * Unpack decryption fields for an alarm from a HashMap
     */
    public static void unpackDecryptedAlarm(SytetixAlarm alarm, HashMap<String,String> decryptedMap) {
        alarm.setContent(decryptedMap.get("alarm_content"));
        alarm.setLocation(decryptedMap.get("alarm_location"));
        alarm.setTitle(decryptedMap.get("alarm_title"));
        // Metadata that packDecryptedAlarm left out because it was null comes back as null here.
        alarm.setMetadata(decryptedMap.get("alarm_metadata"));
        alarm.setEncryptionState(1);
    }

}
