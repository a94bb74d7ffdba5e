package unnamed;

import java.nio.charset.Charset;

/**
 * The character encoding in which the host's programs (scripts run with cscript.exe and the
 * like) write their output, looked up once per process.
 */
public class EgLanguageHelper {
    public static boolean isDone = false;
    /** The encoding's name, as the platform gives it. */
    public static String encoding = null;

    /**
     * Looks the encoding up: the platform's native encoding (the locale's), else the default.
     */
    public static synchronized void getEncodingFormat() {
        String nativeEncoding = System.getProperty("native.encoding");
        encoding = nativeEncoding != null && Charset.isSupported(nativeEncoding) ? nativeEncoding : Charset.defaultCharset().name();
        isDone = true;
    }
}
