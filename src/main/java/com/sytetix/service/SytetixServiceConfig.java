/*
 * Holds the service's connection settings and moves them to and from a ServicePreferencesManager.
 * The settings are domains, ports, server, credentials, timers and flags.
 * readCredentialsFromSharedPrefs fills every field from its key.
 * saveLoginCredentialsToSharedPreferences writes those keys from its arguments, except the hash
 * key read into password. clearLoginCredentialsFromSharedPreferences writes empty or default
 * values back to all keys except the pds key. The key strings must stay identical across the three
 * methods. Fields start as empty strings, -1 for application type, and zero or false otherwise,
 * until a setter or a read changes them.
 */
package com.sytetix.service;

public class SytetixServiceConfig {

    /**
     * -1 is also what the clear method stores, so it marks an unset application type.
     */
    private int applicationType = -1;

    /**
     * Empty-string defaults mean a config that was never read returns "" rather than null.
     */
    private String domain = "";

    private String httpDomain = "";

    private String xmppPort = "";

    private String httpPort = "";

    private String server = "";

    private String username = "";

    private String password = "";

    private String pdsUrlPath = "";

    /**
     * Stays 0 until set or read; the clear method stores 0 back.
     */
    private int serverTickleTimer;

    private int configurationType;

    /**
     * Backed by a long preference; the clear method stores 0.
     */
    private long xmppDisconnectDelayInMillis;

    /**
     * Mirrors the key_preferences_send_xmpp_bom boolean; it reads false after a clear.
     */
    private boolean sendXmppBom = false;

    public int getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(int applicationType) {
        this.applicationType = applicationType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getHttpDomain() {
        return httpDomain;
    }

    public void setHttpDomain(String httpDomain) {
        this.httpDomain = httpDomain;
    }

    public String getXmppPort() {
        return xmppPort;
    }

    public void setXmppPort(String xmppPort) {
        this.xmppPort = xmppPort;
    }

    public String getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(String httpPort) {
        this.httpPort = httpPort;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPdsUrlPath() {
        return pdsUrlPath;
    }

    public void setPdsUrlPath(String pdsUrlPath) {
        this.pdsUrlPath = pdsUrlPath;
    }

    public int getServerTickleTimer() {
        return serverTickleTimer;
    }

    public void setServerTickleTimer(int serverTickleTimer) {
        this.serverTickleTimer = serverTickleTimer;
    }

    public int getConfigurationType() {
        return configurationType;
    }

    public void setConfigurationType(int configurationType) {
        this.configurationType = configurationType;
    }

    public long getXmppDisconnectDelayInMillis() {
        return xmppDisconnectDelayInMillis;
    }

    public void setXmppDisconnectDelayInMillis(long xmppDisconnectDelayInMillis) {
        this.xmppDisconnectDelayInMillis = xmppDisconnectDelayInMillis;
    }

    public boolean isSendXmppBom() {
        return sendXmppBom;
    }

    public void setSendXmppBom(boolean sendXmppBom) {
        this.sendXmppBom = sendXmppBom;
    }

    /**
     * Overwrites every field, including values set through setters, with the stored ones; what a
     * missing key yields depends on ServicePreferencesManager.
     */
    public void readCredentialsFromSharedPrefs(ServicePreferencesManager servicePreferencesManager) {
        this.username = servicePreferencesManager
                .getString("key_preferences_username");

        // The password field is filled from the hash key, which the save method here does not
        // write.
        this.password = servicePreferencesManager
                .getString("key_preferences_hash");

        this.domain = servicePreferencesManager
                .getString("key_preferences_domain");

        this.httpDomain = servicePreferencesManager
                .getString("key_preferences_http_domain");

        this.xmppPort = servicePreferencesManager
                .getString("key_preferences_xmpp_port");

        this.httpPort = servicePreferencesManager
                .getString("key_preferences_http_port");

        this.server = servicePreferencesManager
                .getString("key_preferences_server");

        // The pds path uses a key without the key_preferences_ prefix; the save method writes
        // under the same key.
        this.pdsUrlPath = servicePreferencesManager
                .getString("key_pds_url_server");

        this.applicationType = servicePreferencesManager.
                getInt("key_preferences_application_type");

        this.serverTickleTimer = servicePreferencesManager.
                getInt("key_preferences_server_tickle_timer");

        this.configurationType = servicePreferencesManager.
                getInt("key_preferences_configuration_type");

        this.xmppDisconnectDelayInMillis = servicePreferencesManager.
                getLong("key_preferences_xmpp_disconnect_delay");
        this.sendXmppBom = servicePreferencesManager.
                getBoolean("key_preferences_send_xmpp_bom");

    }

    /**
     * Writes blank or default values rather than removing keys: -1 for both application and
     * configuration type, 0 for the tickle timer and the delay. The in-memory fields are left as
     * they were, so readCredentialsFromSharedPrefs is needed to see the cleared values.
     */
    public void clearLoginCredentialsFromSharedPreferences(ServicePreferencesManager servicePreferencesManager) {
        servicePreferencesManager.commitString(
                "key_preferences_username", "");
        servicePreferencesManager.commitString(
                "key_preferences_hash", "");
        servicePreferencesManager.commitString(
                "key_preferences_domain", "");
        servicePreferencesManager.commitString(
                "key_preferences_xmpp_port", "");
        servicePreferencesManager.commitString(
                "key_preferences_http_port", "");
        servicePreferencesManager.commitString(
                "key_preferences_server", "");
        servicePreferencesManager.commitString(
                "key_preferences_http_domain", "");

        servicePreferencesManager.commitInt(
                "key_preferences_application_type", -1);

        servicePreferencesManager.commitInt(
                "key_preferences_server_tickle_timer", 0);

        servicePreferencesManager.commitInt(
                "key_preferences_configuration_type", -1);

        servicePreferencesManager.commitLong(
                "key_preferences_xmpp_disconnect_delay", 0);

        servicePreferencesManager.commitBoolean(
                "key_preferences_send_xmpp_bom", false);
    }

    /**
     * Writes each argument under the key its field is read from; httpDomainUrl goes to the HTTP
     * domain key and pdsUrlServer to the pds key. There is no password parameter, so the hash key
     * keeps its stored value.
     */
    public void saveLoginCredentialsToSharedPreferences(ServicePreferencesManager servicePreferencesManager,
            String username, String domain, String xmppPort,
            String httpPort, String server, String httpDomainUrl,
            String pdsUrlServer, int applicationType, int tickleTimer, int configurationType, long xmppDelayInMillis,
            boolean sendBom) {

        servicePreferencesManager.commitString(
                "key_preferences_username", username);

        servicePreferencesManager.commitString(
                "key_preferences_domain", domain);

        servicePreferencesManager.commitString(
                "key_preferences_xmpp_port", xmppPort);

        servicePreferencesManager.commitString(
                "key_preferences_http_port", httpPort);

        servicePreferencesManager.commitString(
                "key_preferences_server", server);

        servicePreferencesManager.commitString(
                "key_preferences_http_domain", httpDomainUrl);

        servicePreferencesManager.commitString(
                "key_pds_url_server", pdsUrlServer);

        // Ints, the long and the boolean use their typed commit calls, so the read method's typed
        // getters find them.
        servicePreferencesManager.commitInt(
                "key_preferences_application_type", applicationType);

        servicePreferencesManager.commitInt(
                "key_preferences_server_tickle_timer", tickleTimer);

        servicePreferencesManager.commitInt(
                "key_preferences_configuration_type", configurationType
        );

        servicePreferencesManager.commitLong(
                "key_preferences_xmpp_disconnect_delay", xmppDelayInMillis
        );

        servicePreferencesManager.commitBoolean(
                "key_preferences_send_xmpp_bom", sendBom
        );
    }
}
