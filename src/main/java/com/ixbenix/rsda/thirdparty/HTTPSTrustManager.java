/*
 * Installs process-wide defaults for HttpsURLConnection. The hostname verifier passes a host only
 * if it matches an allow-list and also passes the platform's own verifier. The TLS socket factory
 * uses a trust manager that hands each certificate check to the platform's default
 * X509TrustManager. That platform manager is looked up once under the class lock and cached in a
 * static field shared by every instance. allowAllSSL must run before the connections it should
 * govern are created.
 */
package com.ixbenix.rsda.thirdparty;

import com.ixbenix.rsda.Configurations;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HTTPSTrustManager implements X509TrustManager {

    private static X509TrustManager platformTrustManager;

    /**
     * Builds the platform trust manager from the default algorithm on first use and caches it, and
     * the class lock keeps two threads from initializing it at once. Lookup failures are rethrown
     * as CertificateException so they surface through the check methods. When no X509TrustManager
     * is found nothing is cached, so the next call tries again.
     */
    private static synchronized X509TrustManager getPlatformTrustManager() throws CertificateException {
        if (platformTrustManager == null) {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        platformTrustManager = (X509TrustManager) tm;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            } catch (KeyStoreException e) {
                throw new CertificateException(e);
            }
            if (platformTrustManager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
        }
        return platformTrustManager;
    }

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType)
            throws java.security.cert.CertificateException {
        // Delegates unchanged, so a failed lookup and a rejected chain both reach the caller as
        // CertificateException.
        getPlatformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
        getPlatformTrustManager().checkServerTrusted(chain, authType);
    }

    /**
     * Zero-length fallback returned by getAcceptedIssuers when the platform manager cannot be
     * loaded.
     */
    private static final X509Certificate[] _AcceptedIssuers = new X509Certificate[] {};

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        try {
            return getPlatformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return _AcceptedIssuers;
        }
    }

    private static TrustManager[] trustManagers;

    /**
     * Holds the verifier that was the default before the first allowAllSSL call; the null check
     * below stops a second call from capturing and wrapping its own earlier wrapper.
     */
    private static HostnameVerifier platformHostnameVerifier;

    private static boolean allowedSSLUrl(String url)
    {
        boolean allowed = false;
        if (url != null && !url.isEmpty()) {
            String baseUrl = Configurations.getConfigurations().getString("base_url_domain","https://rsda.511ny.org/api/");

            // Reduce the base url to its host part
            int index = baseUrl.indexOf("://");
            if (index != -1) {
                baseUrl = baseUrl.substring(index + 3);
            }
            index = baseUrl.indexOf("/");
            if (index != -1) {
                baseUrl = baseUrl.substring(0, index);
            }

            if (url.contains(baseUrl) || url.contains("vendor511") || url.contains("google")
                    || url.contains("crashlytics") || url.contains("511ny") || url.contains("mapbox")
                    || url.contains("ta-511") || url.contains("flurry") || url.contains("vendormobile"))
            {
                allowed = true;
            }
        }
        return allowed;
    }

    public static void allowAllSSL()
    {
        /*
         Accept SSL connections only for specific urls
        */
        if (platformHostnameVerifier == null) {
            platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier()
        {
            @Override
            public boolean verify(String hostname, SSLSession session)
            {

                if (hostname != null) {
                    // The allow-list runs first, so the platform verifier is asked only about
                    // listed hosts; a host must pass both.
                    return allowedSSLUrl(hostname) && platformHostnameVerifier.verify(hostname, session);
                }
                return false;
            }
        });

        SSLContext context = null;
        if (trustManagers == null) {
            trustManagers = new TrustManager[] { new HTTPSTrustManager() };
        }

        try {
            context = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered.
            context.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(context
                .getSocketFactory());
    }

}
