package com.sytetix.service.communication.framework.util;

/**
 * Helper for building the HTTP base URL
 */

public class HttpHelper {

    public static final String createtHttpBase(boolean useSSL, String domain, String port) {
        String ssl_base = "https://";
        String p = ":" + port;

        if (!useSSL || port.equals("80")) {
            ssl_base = "http://";
        } else if ("443".equals(port)) {
            p = "";
        }

        String base = ssl_base + domain + p;
        return base;

    }
}
