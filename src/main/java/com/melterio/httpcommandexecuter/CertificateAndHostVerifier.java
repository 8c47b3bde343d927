/*
 * Installs process-wide HTTPS defaults that accept a server when the system checks pass or,
 * failing those, when its leaf certificate's SHA-1 thumbprint matches one stored value. init
 * builds a TLS context whose X509 trust managers are replaced by this object and sets its socket
 * factory as the HttpsURLConnection default. It also makes this object the default hostname
 * verifier, keeping the system trust manager and verifier for delegation. Until
 * setAllowedCertificateThumbprint supplies a value, only the system checks can succeed.
 */
package com.melterio.httpcommandexecuter;

import android.os.Build;

import com.melterio.pluginsInterfaces.ServerCertificateAndHostVerifier;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CertificateAndHostVerifier implements X509TrustManager, HostnameVerifier,
        ServerCertificateAndHostVerifier {

    private String mAllowedThumbprint;

    private X509TrustManager mSystemX509TrustManager;

    private HostnameVerifier mSystemHostVerifier;

    @Override
    public void init(int androidVersion) {
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Each X509TrustManager entry is swapped for this object in the array that initializes
            // the context; if there are several, the last one found is kept for delegation.
            for (int i = 0; i < trustManagers.length; i++) {
                if(trustManagers[i] instanceof X509TrustManager) {
                    mSystemX509TrustManager = (X509TrustManager) trustManagers[i];
                    trustManagers[i] = this;
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());

            // Below API 20 the context is wrapped in TLSSocketFactory before it becomes the
            // default.
            if(androidVersion < Build.VERSION_CODES.KITKAT_WATCH) {
                HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory(sslContext));
            }
            else {
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        // If building the context threw, the default socket factory is left as it was, yet the
        // hostname verifier is still captured and replaced here.
        mSystemHostVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(this);
    }

    @Override
    public void setAllowedCertificateThumbprint(String thumbprint) {
        mAllowedThumbprint = thumbprint;
    }

    @Override
    public boolean isValidCertificate(Certificate certificate) {
        // No certificate is valid before a thumbprint is stored.
        return mAllowedThumbprint != null && mAllowedThumbprint.equals(getCertificateThumbprint(certificate));
    }

    @Override
    public String getCertificateThumbprint(Certificate certificate) {
        String certThumbprint = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(certificate.getEncoded());

            StringBuilder stringBuilder = new StringBuilder();
            for(byte b : messageDigest.digest()) {
                // Each digest byte becomes two lowercase hex digits, so byte -1 gives "ff" and
                // byte 10 gives "0a". The 20-byte SHA-1 digest thus yields 40 characters with no
                // separators, and because equals is case-sensitive the stored thumbprint must use
                // the same form.
                stringBuilder.append(String.format("%02x", b & 0xff));
            }

            certThumbprint = stringBuilder.toString();
        } catch (NoSuchAlgorithmException|CertificateEncodingException e) {
            e.printStackTrace();
        }

        // Null if hashing or encoding failed; a null thumbprint never matches a stored one.
        return certThumbprint;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Delegated unchanged: client certificates get no thumbprint fallback.
        mSystemX509TrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            mSystemX509TrustManager.checkServerTrusted(chain, authType);
        }
        catch (CertificateException e) {
            String certThumbprint = null;

            // Only the leaf certificate is fingerprinted; a null or empty chain leaves the
            // thumbprint null, so the check below throws.
            if(chain != null && chain.length > 0) {
                certThumbprint = getCertificateThumbprint(chain[0]);
            }

            // A match returns normally, accepting a chain the system rejected; otherwise the
            // thrown exception carries the system message and the computed thumbprint, which may
            // be null.
            if(mAllowedThumbprint == null || !mAllowedThumbprint.equals(certThumbprint)) {
                throw new CertificateExceptionWithInvalidThumbprint(e.getMessage(), certThumbprint);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return mSystemX509TrustManager.getAcceptedIssuers();
    }
    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean result = true;
        // A hostname the system verifier rejects is accepted only when the session's leaf
        // certificate matches the stored thumbprint.
        if(! mSystemHostVerifier.verify(hostname, session)) {
            result = false;

            String certThumbprint = null;

            try {
                Certificate[] certificates = session.getPeerCertificates();
                if(certificates != null && certificates.length > 0) {
                    certThumbprint = getCertificateThumbprint(certificates[0]);
                }

            } catch (SSLPeerUnverifiedException e) {
                // When the peer is unverified the thumbprint stays null, so the result stays
                // false.
                e.printStackTrace();
            }

            if(certThumbprint != null && certThumbprint.equals(mAllowedThumbprint)) {
                result = true;
            }
        }

        return result;
    }
}
