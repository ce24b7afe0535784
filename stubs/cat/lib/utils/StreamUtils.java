// Stand-in for the maker's cat.lib utility library (not served by any registry).
package cat.lib.utils;

import cat.lib.errors.ErrorEx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

    /** Reads the whole stream in the given charset; null, with the error set, when it fails. */
    public static String inputStreamToString(InputStream in, String charset, ErrorEx error) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toString(charset);
        } catch (IOException e) {
            error.setError("IO_ERROR", "DESCRIPTION: Error de lectura", "EXCEPTION: " + e.getMessage());
            return null;
        }
    }
}
