/*
 * Holds the outcome of checking one CRL distribution point: the CRL, its URL, the reasons covered,
 * and either a status code or the exception that stopped processing.
 */
package com.tordafen.crl;

import java.security.cert.X509CRL;

import org.bouncycastle.asn1.x509.ReasonFlags;

public class CRLVerificationResult {
	
	private X509CRL crl;
	
	private String urlDistributionPoint;
	
	/**
	 * The status the caller passes in, or 100 when built from an exception.
	 */
	private int certificateStatus;
	
	private ReasonFlags reasons;
	
	private Throwable processCRLException;

	CRLVerificationResult(X509CRL crl, String crlDistPoint, ReasonFlags reasons, int certificateStatus) {
		this.crl = crl;
		this.urlDistributionPoint = crlDistPoint;
		this.reasons = reasons;
		this.certificateStatus = certificateStatus;
	}
	
	/**
	 * The other constructor leaves processCRLException null, so a non-null value marks a failed
	 * check.
	 */
	CRLVerificationResult(X509CRL crl, String crlDistPoint, ReasonFlags reasons, Throwable processCRLException) {
		this.crl = crl;
		this.urlDistributionPoint = crlDistPoint;
		this.reasons = reasons;
		this.processCRLException = processCRLException;
		// 100: status could not be determined because processing failed
		this.certificateStatus = 100;
	}
	
	public X509CRL getCRL() {
		return crl;
	}
	
	public String getURLDistributionPoint() {
		return urlDistributionPoint;
	} 
	
	public ReasonFlags getReasons() {
		return reasons;
	}
	
	public int getCertificateStatus() {
		return certificateStatus;
	}
	
	public Throwable getProcessCRLException() {
		return processCRLException;
	}

}
