/*
 * Decodes Base64 text to raw bytes using android.util.Base64 with its DEFAULT flags.
 */
package meridian.util;

import android.util.Base64;

/**
 * Decodes the Base64 text of headers such as App-Name-Encoded.
 */
public final class Base64Decoder {
    private Base64Decoder() {
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
