package com.tordafen.crl;

import com.tordafen.crl.exceptions.CRLDownloadException;
import com.tordafen.crl.exceptions.CRLExpiredException;
import com.tordafen.crl.exceptions.CRLNotFoundException;

import java.io.File;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREnumerated;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.X509Extensions;

/**
 * Checks a certificate's revocation status against the CRLs named in its distribution points
 * extension, keeping them in a size-limited file cache.
 */
public class CRLManager {

	CRLDirectoryHandler cacheDirectory;
	
	public CRLManager(File crlCacheDirectory, long cacheLimit) {
		this.cacheDirectory = new CRLDirectoryHandler(crlCacheDirectory, cacheLimit);
	}
	
	/**
	 * Works only from the cache and never downloads.
	 */
	public CRLVerificationResult[] loadLocalCRLs(X509Certificate subject, Certificate[] issuerCertificates, Date currentDate) throws IOException {
		return loadCRLs(subject, issuerCertificates, currentDate, false, false);
	}
	
	/**
	 * Returns null when the certificate has no distribution points extension. Otherwise it returns
	 * one result per http URL tried, and the array may be empty.
	 */
	public CRLVerificationResult[] loadCRLs(X509Certificate subject, Certificate[] issuerCertificates, Date currentDate,
	                                        boolean useDeltas, boolean autoRefresh) throws IOException {
	
		Collection crlCollection = new Vector();
		
		int reasonsMask = 0;
		// 50: certificate not listed in the CRL
		int certStatus  = 50;
		
		DistributionPoint cdp[] = CRLUtil.getDistributionPoints(subject);
		if(cdp == null) {
			return null;
		}
		
		for(int i=0; i<cdp.length; i++) {
			
			DistributionPointName distPointName = cdp[i].getDistributionPoint();
			ReasonFlags reasons = cdp[i].getReasons();
			
			GeneralNames crlIssuer = cdp[i].getCRLIssuer();
			
			// Distribution points with no name, or with a name relative to the CRL issuer, are
			// skipped.
			if(distPointName == null ||
				(distPointName.getType() != DistributionPointName.FULL_NAME)) {
				continue;
			}
			
			GeneralNames generalNames = GeneralNames.getInstance(distPointName.getName());
			GeneralName[] names = generalNames.getNames();
			for(int j=0; j<names.length; j++) {
				GeneralName name = names[j];
				// Only uniform resource identifiers (tag 6) are handled
				if(name.getTagNo() != GeneralName.uniformResourceIdentifier) {
					continue;
				}
				
				DERIA5String
					value = DERIA5String.getInstance(name.getName());
				String urlCRLFile = value.getString();

				// The prefix check also admits https; ldap and other schemes are skipped.
				if(!urlCRLFile.startsWith("http")) {
					continue;
				}
				
				X509CRL crl = null;
				try {
					crl = cacheDirectory.getCRL(urlCRLFile);
					
					// With autoRefresh, a missing or expired CRL is downloaded once. If the
					// download yields no CRL, the file is removed so a later call tries again.
					if(autoRefresh) {
						if(crl == null) {
							cacheDirectory.store(urlCRLFile);
							try {
								crl = cacheDirectory.getCRL(urlCRLFile);
							} catch(CRLException e) {
								// Data that is no CRL counts as a failed download
								crl = null;
							}
							if(crl == null) {
								cacheDirectory.delete(urlCRLFile);
								throw new CRLDownloadException(urlCRLFile);
							}
						} else if(currentDate.after(crl.getNextUpdate())) {
							cacheDirectory.store(urlCRLFile);
							try {
								crl = cacheDirectory.getCRL(urlCRLFile);
							} catch(CRLException e) {
								crl = null;
							}
							if(crl == null) {
								cacheDirectory.delete(urlCRLFile);
								throw new CRLDownloadException(urlCRLFile);
							}
						}
					}
					
					if(crl == null) {
						throw new CRLNotFoundException();
					}
					
					if(currentDate.after(crl.getNextUpdate())) {
						throw new CRLExpiredException();
					}
					
					// The issuer chain is checked first, so the key that verifies the CRL comes
					// from a certificate whose path was verified.
					CRLUtil.verifyCRLIssuerCertPath(crl, issuerCertificates);
					
					X509Certificate crlIssuerCert = CRLUtil.getCRLIssuerCertificate(crl, issuerCertificates);
					CRLUtil.verifyCRLSignature(crl, crlIssuerCert.getPublicKey());
					
					// Entries are matched by serial number only.
					X509CRLEntry revCert = crl.getRevokedCertificate(subject.getSerialNumber());
					if(revCert != null) {
						byte[] revValue = revCert.getExtensionValue(X509Extensions.ReasonCode.getId());
						if(revValue != null) {
							// getExtensionValue returns the value wrapped in a DER OCTET STRING,
							// so it is unwrapped before the enumerated reason is read.
							ASN1InputStream input = new ASN1InputStream(revValue);
							ASN1OctetString octetString = (ASN1OctetString)input.readObject();
							input = new ASN1InputStream(octetString.getOctets());
							DEREnumerated reasonCode = CRLReason.getInstance(input.readObject());
							certStatus = reasonCode.getValue().intValue();
						} else {
							// A listed entry without a reason extension is reported as unspecified
							// (0).
							certStatus = CRLReason.unspecified;
						}
					} else {
						certStatus = 50;
					}
					
					// Reason 8 (removeFromCRL) is treated as not listed
					if(certStatus == CRLReason.removeFromCRL) {
						certStatus = 50;
					}
					crlCollection.add(new CRLVerificationResult(crl, urlCRLFile, reasons, certStatus));
				} catch (Throwable e) {
					crlCollection.add(new CRLVerificationResult(crl, urlCRLFile, reasons, e));
				}
			}
		}
		return (CRLVerificationResult[])crlCollection.toArray(new CRLVerificationResult[crlCollection.size()]);
	}

	public File getCacheDirectory() {
		return this.cacheDirectory.getDirectory();
	}

}
