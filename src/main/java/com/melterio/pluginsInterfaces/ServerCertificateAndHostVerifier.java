package com.melterio.pluginsInterfaces;

import java.security.cert.Certificate;

/**
 * Certificate checks with an optional allowed thumbprint. Call init with the Android SDK level
 * before the other methods.
 */
public interface ServerCertificateAndHostVerifier {
	void init(int androidVersion);

	boolean isValidCertificate(Certificate certificate);

	void setAllowedCertificateThumbprint(String thumbPrint);

	String getCertificateThumbprint(Certificate cert);


}
