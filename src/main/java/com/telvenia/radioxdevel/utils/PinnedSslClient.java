/*
 * Extends the Apache SSLSocketFactory with the given key store and separately builds a TLS
 * SSLContext with a single combined trust manager. That manager first asks the platform's default
 * trust manager. Only when the platform rejects a server chain, and the pinned store has entries,
 * does it ask a trust manager built from the pinned store. init() installs that context's socket
 * factory and the superclass's hostname verifier as the process-wide HttpsURLConnection defaults,
 * and these apply to connections opened afterwards.
 */
package com.telvenia.radioxdevel.utils;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * SSL client for the video streams: it trusts the system's certificate authorities plus the
 * certificates pinned in the given key store. init() makes it the default for HTTPS connections,
 * with the hostname verifier set on it.
 */
public class PinnedSslClient extends SSLSocketFactory {

    private final SSLContext sslContext;

    public PinnedSslClient(KeyStore pinned) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The superclass receives the same key store; the connections set up by init() use
        // sslContext.
        super(pinned);
        sslContext = createContext(pinned);
    }

    public void init() {
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());
    }

    private static SSLContext createContext(KeyStore pinned) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // Initialising a TrustManagerFactory with a null KeyStore uses the platform's default
        // trusted certificates.
        final X509TrustManager system = trustManager(null);
        // With an empty pinned store, only the system manager decides.
        final X509TrustManager pinnedManager = pinned.size() > 0 ? trustManager(pinned) : null;
        TrustManager combined = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Client chains are checked only against the system authorities.
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // For example, a server chain signed by a pinned certificate fails the system
                    // check and then passes the pinned check. A chain that neither accepts throws
                    // the pinned manager's exception.
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (pinnedManager == null) {
                        throw e;
                    }
                    pinnedManager.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Reports the union of both managers' issuers.
                List<X509Certificate> issuers = new ArrayList<>(Arrays.asList(system.getAcceptedIssuers()));
                if (pinnedManager != null) {
                    issuers.addAll(Arrays.asList(pinnedManager.getAcceptedIssuers()));
                }
                return issuers.toArray(new X509Certificate[0]);
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // The null key managers mean no client certificate is offered; the null SecureRandom
        // selects the default source.
        context.init(null, new TrustManager[]{combined}, null);
        return context;
    }

    private static X509TrustManager trustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        // Takes the first X509TrustManager the factory yields and throws if there is none.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new KeyStoreException("no X509TrustManager");
    }
}
