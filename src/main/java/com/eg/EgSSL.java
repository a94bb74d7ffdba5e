package com.eg;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The agent's TLS set-up for HTTPS connections made with HttpsURLConnection.
 */
public class EgSSL {
    private static EgSSL instance;
    private SSLContext context;

    private EgSSL() {
    }

    public static synchronized EgSSL getInstance() {
        if (instance == null) {
            instance = new EgSSL();
        }
        return instance;
    }

    /**
     * Makes HttpsURLConnection use a TLS context with the JVM's own trust store.
     */
    public static synchronized void enableSSL() throws Exception {
        EgSSL ssl = getInstance();
        if (ssl.context == null) {
            ssl.context = SSLContext.getInstance("TLS");
            ssl.context.init(null, null, null);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.context.getSocketFactory());
    }
}
