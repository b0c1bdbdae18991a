/*
 * Stores a user's capability data for the persistence layer, keyed as a Bean by its capabilities
 * string instead of its numeric id. Every field except id is a String, including the
 * supports-receipts and supports-chat-states values, whose is-prefixed getters therefore return
 * text rather than booleans; each field stays null until set.
 */
package com.sytetix.library.beans;

import com.sytetix.library.persistence.bean.Bean;

public class SytetixUserCapabilities implements Bean {
    private long id;
    private String capabilities;
    private String capsStr;
    private String capsHash;
    private String voip;
    private String client;
    private String supportsReceipts;
    private String supportsChatStates;


    /**
     * Leaves every field at its default, id 0 and all strings null, so getIdentity returns null.
     */
    public SytetixUserCapabilities(){

    }

    /**
     * Sets only the three capability strings; id, voip, client and the two support values stay at
     * their defaults.
     */
    public SytetixUserCapabilities(String capabilities, String capsStr, String capsHash) {
        this.capabilities = capabilities;
        this.capsStr = capsStr;
        this.capsHash = capsHash;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getCapsStr() {
        return capsStr;
    }

    public void setCapsStr(String capsStr) {
        this.capsStr=capsStr;
    }

    public String getCapsHash() {
        return this.capsHash;
    }

    public void setCapsHash(String capsHash) {
        this.capsHash = capsHash;
    }

    /**
     * Returns capabilities, not id, so records with equal capability strings share an identity.
     */
    @Override
    public String getIdentity() {
        return capabilities;
    }
    public String getVoip() {
		return voip;
	}

	public void setVoip(String voip) {
		this.voip = voip;
	}

	public String isSupportingReceipts() {
        return supportsReceipts;
    }

    public void setSupportsReceipts(String supportsReceipts) {
        this.supportsReceipts = supportsReceipts;
    }

    public String isSupportingChatStates() {
        return supportsChatStates;
    }

    public void setSupportsChatStates(String supportsChatStates) {
        this.supportsChatStates = supportsChatStates;
    }

	/**
	 * Includes every field, unlike the toString of the alarm and call beans.
	 */
	@Override
	public String toString() {
		return "SytetixUserCapabilities [id=" + id + ", capabilities="
				+ capabilities + ", capsStr=" + capsStr + ", capsHash="
				+ capsHash + ", voip=" + voip + ", client=" + client
				+ ", supportsReceipts=" + supportsReceipts
				+ ", supportsChatStates=" + supportsChatStates + "]";
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}
}
