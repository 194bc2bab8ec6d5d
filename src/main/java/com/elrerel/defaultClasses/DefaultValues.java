package com.elrerel.defaultClasses;

/**
 * Shared defaults; the test points BASE_URL_CALL_COLLECTOR at its own local server.
 */
public class DefaultValues
{
    /**
     * The call collector endpoint: every call, upload and download is a POST to this address. It
     * can be set with the system property "callcollector.url" or assigned before the first call.
     */
    public static String BASE_URL_CALL_COLLECTOR = System.getProperty("callcollector.url", "http://127.0.0.1:8080/callcollector");
}
