/*
 * Defines a distinct CRLException subtype whose constructors only pass the optional message to the
 * superclass.
 */
package com.tordafen.crl.exceptions;

import java.security.cert.CRLException;

public class CRLIssuerCertPathException extends CRLException {

	public CRLIssuerCertPathException() {
		super();
	}

	public CRLIssuerCertPathException(String message) {
		super(message);
	}

}
