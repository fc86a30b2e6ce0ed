package nl.brivania.woordenboek.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Class for zip related methods
 *
 */
public class Zip {
    private static final String TAG = Zip.class.getName();

    /**
     * Decompresses data using the deflate algorithm and decodes it as ISO-8859-1
     *
     * @param compressedData the deflated data
     * @return The string from the inflated data
     */
    public static String unzip(byte[] compressedData) {
        byte[] unzipped = unzipBytes(compressedData);
        String result = "";
        try {
            // ISO-8859-1 maps each byte to one char, so the string length equals the inflated byte
            // count.
            result = new String(unzipped, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // very strange
            Log.e(TAG, "Very strange but ISO-8859-1 is not supporeted", e);
        }
        return result;
    }

    /**
     * Decompresses data using the deflate algorithm
     *
     * @param compressedData the deflated data
     * @return The inflated data
     */
    public static byte[] unzipBytes(byte[] compressedData) {
        // Stays empty if inflating throws, so corrupt input yields an empty array and bytes
        // inflated before the error are dropped.
        byte[] output = new byte[0];

        // A default Inflater expects a zlib header and checksum, so raw deflate or gzip data fails
        // with DataFormatException.
        Inflater decompresser = new Inflater();
        decompresser.setInput(compressedData);
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream(compressedData.length);
            byte[] buf = new byte[1024];
            while (!decompresser.finished()) {
                int readed = decompresser.inflate(buf);
                // stop on truncated or empty input instead of looping forever
                if (readed == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    // Truncated input ends here and returns only the bytes inflated so far.
                    break;
                }
                bos.write(buf, 0, readed);
            }
            bos.close();
            output = bos.toByteArray();
        } catch (DataFormatException e) {
            Log.e(TAG, "Problem with content unpacking", e);
        } catch (IOException e) {
            Log.e(TAG, "Problem with content unpacking", e);
        } finally {
            decompresser.end();
            // try closing stream when it is still open
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Problem with stream closing", e);
                }
            }
        }
        return output;
    }


}
