/*
 * Subclasses CRLException so callers can catch this case separately; it carries only an optional
 * message.
 */
package com.tordafen.crl.exceptions;

import java.security.cert.CRLException;

public class CRLNotFoundException extends CRLException {

	public CRLNotFoundException() {
		super();
	}

	public CRLNotFoundException(String message) {
		super(message);
	}

}
