/*
 * Small logging facade: sends info messages and throwables to android.util.Log under one fixed
 * tag. String.valueOf turns a null message into "null".
 */
package core.logger;

/**
 * The app's log, written under one tag through android.util.Log.
 */
public class Log {
    private static final String TAG = "MovieHD";

    public static void i(Object message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        android.util.Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
