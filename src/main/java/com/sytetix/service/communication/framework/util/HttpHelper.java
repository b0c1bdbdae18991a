package com.sytetix.service.communication.framework.util;

/**
 * Helper for building the HTTP base URL
 */

public class HttpHelper {

    public static final String createtHttpBase(boolean useSSL, String domain, String port) {
        String scheme = "https://";
        String portSuffix = ":" + port;

        if (!useSSL || port.equals("80")) {
            scheme = "http://";
        } else if ("443".equals(port)) {
            portSuffix = "";
        }

        return scheme + domain + portSuffix;

    }
}
