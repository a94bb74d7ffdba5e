/*
 * Implements X509TrustManager with empty check methods, so no client or server chain is ever
 * rejected by throwing.
 */
package unnamed;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every server certificate, for servers with self-signed certificates.
 */
public class MyX509TrustManager implements X509TrustManager {
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        // An empty array tells the peer that no particular issuers are listed as accepted.
        return new X509Certificate[0];
    }
}
