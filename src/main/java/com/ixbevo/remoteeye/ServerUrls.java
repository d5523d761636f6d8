/*
 * Holds base server addresses for several environments. HubManager connects to the production
 * entry.
 */
package com.ixbevo.remoteeye;

public class ServerUrls {
    public static final String LOCALHOST = "http://192.168.1.42";
    public static final String WEB_SERVER_IP_PRODUCTION = "https://app.vendor.example";
    public static final String WEB_SERVER_IP_PREPROD = "https://preprod.app.vendor.example";
    public static final String WEB_SERVER_IP_TEST = "https://dev.app.vendor.example";

}
