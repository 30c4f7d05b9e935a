/*
 * Declares a CRLException subtype, catchable on its own, with optional message and no extra
 * fields.
 */
package com.tordafen.crl.exceptions;

import java.security.cert.CRLException;

public class CRLSignatureException extends CRLException {

	public CRLSignatureException() {
		super();
	}

	public CRLSignatureException(String message) {
		super(message);
	}

}
