/*
 * Subclasses CRLException without adding state, so callers can catch this type separately.
 */
package com.tordafen.crl.exceptions;

import java.security.cert.CRLException;

public class CRLExpiredException extends CRLException {

	public CRLExpiredException() {
		super();
	}

	public CRLExpiredException(String message) {
		super(message);
	}

}
