/*
 * Declares a checked CRLException subtype, taking no message or one, adding no fields of its own.
 */
package com.tordafen.crl.exceptions;

import java.security.cert.CRLException;

public class CRLDownloadException extends CRLException {

	public CRLDownloadException() {
		super();
	}

	public CRLDownloadException(String message) {
		super(message);
	}

}
