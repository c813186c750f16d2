/*
 * Static helpers shared by the tvbus code: an empty-text check, logging under the TVBus tag, and
 * closing a stream while discarding any error.
 */
package tvbus;

import android.util.Log;

import java.io.Closeable;

public class TextUtil {
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static void log(String msg) {
        Log.i("TVBus", msg);
    }

    /**
     * A null argument returns at once, and any Throwable from close is swallowed, so this never
     * throws.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable ignore) {
        }
    }
}
