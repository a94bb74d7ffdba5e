package unnamed;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lets a DefaultHttpClient talk HTTPS to servers with self-signed certificates.
 */
public class WebClientDevWrapper {
    /**
     * A client with the same settings whose "https" scheme trusts every certificate and host
     * name; the given client when that cannot be set up.
     */
    public static DefaultHttpClient wrapClient(DefaultHttpClient base) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new MyX509TrustManager() }, null);
            SSLSocketFactory factory = new SSLSocketFactory(context, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            ClientConnectionManager manager = base.getConnectionManager();
            SchemeRegistry registry = manager.getSchemeRegistry();
            registry.register(new Scheme("https", 443, factory));
            return new DefaultHttpClient(manager, base.getParams());
        } catch (Exception e) {
            return base;
        }
    }
}
