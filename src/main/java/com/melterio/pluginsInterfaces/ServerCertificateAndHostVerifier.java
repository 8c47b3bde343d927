package com.melterio.pluginsInterfaces;

import java.security.cert.Certificate;

/**
 * Certificate checks with an optional allowed thumbprint. Call init with the strictness level
 * before the other methods.
 */
public interface ServerCertificateAndHostVerifier {
	void init(int configStrict);

	boolean isValidCertificate(Certificate certChain);

	void setAllowedCertificateThumbprint(String thumbPrint);

	String getCertificateThumbprint(Certificate cert);


}
