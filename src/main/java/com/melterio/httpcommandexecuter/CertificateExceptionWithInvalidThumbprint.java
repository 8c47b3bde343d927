package com.melterio.httpcommandexecuter;

import java.security.cert.CertificateException;

/**
 * A rejected server certificate, with the SHA-1 thumbprint of its leaf so the user can allow it.
 */
public class CertificateExceptionWithInvalidThumbprint extends CertificateException {

    private final String mThumbprint;

    public CertificateExceptionWithInvalidThumbprint(String message, String thumbprint) {
        super(message);
        mThumbprint = thumbprint;
    }

    public String getThumbprint() {
        return mThumbprint;
    }
}
