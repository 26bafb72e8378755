/*
 * Builds TLS setup that skips certificate and host name checks. The trust manager's checks never
 * throw; TrustAllContext wraps a new one in a fresh TLS SSLContext on every call; and the two
 * public entry points pass that context either to a new Apache HttpClient or to the process-wide
 * HttpsURLConnection defaults.
 */
package brisabex.tools;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClients;

/**
 * Trust manager that accepts every server certificate, for the https servers of the
 * platform. DefaultHttpClient() gives an HttpClient that uses it, and allowAllSSL() makes
 * HttpsURLConnection (ksoap2's transport) use it and accept any host name.
 */
public class FakeX509TrustManager implements X509TrustManager
{
    /**
     * Zero-length and shared by every instance, so getAcceptedIssuers names no issuer.
     */
    private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

    public FakeX509TrustManager()
    {
    }

    /**
     * An X509TrustManager rejects a chain only by throwing, so both empty check methods accept
     * every chain and auth type.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
    {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return _AcceptedIssuers;
    }

    private static SSLContext TrustAllContext() throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers give the default ones, so only trust is replaced.
        context.init(null, new TrustManager[] { new FakeX509TrustManager() }, new SecureRandom());
        return context;
    }

    public static HttpClient DefaultHttpClient() throws Exception
    {
        return HttpClients.custom()
                .setSSLContext(TrustAllContext())
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .build();
    }

    /**
     * Sets JVM-wide defaults, so every HttpsURLConnection opened afterwards uses them, not only
     * the ones the app opens.
     */
    public static void allowAllSSL()
    {
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
        {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        });
        // If building the context throws, the exception is dropped: the host name verifier is
        // already replaced, but the earlier socket factory stays.
        try
        {
            HttpsURLConnection.setDefaultSSLSocketFactory(TrustAllContext().getSocketFactory());
        }
        catch (Exception ex)
        {
        }
    }
}
