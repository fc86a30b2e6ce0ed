package nl.brivania.woordenboek.util;

/**
 * Base64 encoding; hands on to the framework's android.util.Base64.
 */
public class Base64 {

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
