package com.elrerel.callCollector;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes request data for transport; decryptDataStringInByteOut reverses
 * encryptDataStringInStringOut.
 */
public class Encryptor {

    public static String encryptDataStringInStringOut(String data) {
        // NO_WRAP gives a single line without line breaks, so the text fits in one request field.
        // data must not be null.
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Throws IllegalArgumentException for input that is not Base64.
     */
    public static byte[] decryptDataStringInByteOut(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
