/*
 * Provides a checked CRLException subclass with two constructors, no message or a message, both
 * delegating straight to the parent.
 */
package com.tordafen.crl.exceptions;

import java.security.cert.CRLException;

public class CRLIssuerCertificateNotFoundException extends CRLException {

	public CRLIssuerCertificateNotFoundException() {
		super();
	}

	public CRLIssuerCertificateNotFoundException(String message) {
		super(message);
	}

}
