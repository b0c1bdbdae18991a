/*
 * Holds a uuid and a string-to-string map; the constructor stores the caller's map itself, so the
 * initial empty map is discarded, and getIdentity returns the uuid.
 */
package com.sytetix.library.beans;

import com.sytetix.library.persistence.bean.Bean;

import java.util.HashMap;

public class DecryptedAlarm implements Bean {
	String uuid;
	HashMap<String, String> decryptedMap = new HashMap<String, String>();

	public DecryptedAlarm(String uuid, HashMap<String, String> decryptedData) {
		this.uuid = uuid;
		this.decryptedMap = decryptedData;
	}

	public HashMap<String, String> getDecryptedMap() {
		return decryptedMap;
	}

	@Override
	public String getIdentity() {
		return uuid;
	}

}
