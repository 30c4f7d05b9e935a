/*
 * Provides static CRL helpers built on a BouncyCastle provider that is registered with the JCE
 * when the class loads. They read CRL distribution points from a certificate extension and parse
 * CRL bytes. They also pick, from a caller's trusted list, the certificate that issued a CRL, and
 * check that certificate's chain up to a self-signed root found in the same list. A final helper
 * verifies the CRL signature with a given key. Signature and path failures are turned into the
 * package's own exception types.
 */
package com.tordafen.crl;

import com.tordafen.crl.exceptions.CRLIssuerCertPathException;
import com.tordafen.crl.exceptions.CRLIssuerCertificateNotFoundException;
import com.tordafen.crl.exceptions.CRLSignatureException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

class CRLUtil {

	/**
	 * Set once in the static block; used for certificate factories and, by name, for every
	 * signature check in this class.
	 */
	private static Provider jceProvider;

	static {

		CRLUtil.jceProvider = new BouncyCastleProvider();
		// Registration is what lets the verify calls find the provider by name; addProvider does
		// nothing if a provider with that name is already installed.
		Security.addProvider(jceProvider);
	}
	
	public static Provider getJCEProvider() {
		return CRLUtil.jceProvider;
	}
	
	public static DistributionPoint[] getDistributionPoints(X509Certificate subject) throws IOException {

		DistributionPoint[] cdps = null;
        
		// Both OID sets are merged so the distribution points extension is found whether or not it
		// is marked critical.
		Set extensionOIDs = subject.getNonCriticalExtensionOIDs();
		if(extensionOIDs == null) {
			extensionOIDs = subject.getCriticalExtensionOIDs();
		} else {
			extensionOIDs.addAll(subject.getCriticalExtensionOIDs());
		}
		
        
		// Null here means the certificate has no extensions; cdps also stays null when no
		// distribution points extension is present.
		if(extensionOIDs == null) {
			return null;
		}
		
		for(Iterator it=extensionOIDs.iterator(); it.hasNext(); ) {
			String oid = (String)it.next();
			if(X509Extensions.CRLDistributionPoints.getId().equals(oid)) {
            	// getExtensionValue returns the value wrapped in a DER OCTET STRING, so it is
            	// decoded twice: first to unwrap the octets, then to parse them as the
            	// CRLDistPoint sequence.
            	ASN1InputStream input = new ASN1InputStream(subject.getExtensionValue(oid));
                ASN1OctetString octetString = (ASN1OctetString)input.readObject();
                input = new ASN1InputStream(octetString.getOctets());
                CRLDistPoint distCDP = CRLDistPoint.getInstance((ASN1Sequence)input.readObject());
                cdps = distCDP.getDistributionPoints();
                break;
			}
		}
		return cdps;
	}
	
	/**
	 * A null provider falls back to the JCE's default lookup for X.509.
	 */
	public static X509CRL loadCRL(InputStream in, Provider provider) throws CertificateException, CRLException {
		CertificateFactory cf = null;
		if(provider == null) {
			cf = CertificateFactory.getInstance("X.509");
		} else {
			cf = CertificateFactory.getInstance("X.509", provider);
		}
		return (X509CRL)cf.generateCRL(in);
	} 
	
	public static X509CRL loadCRL(InputStream in) throws CertificateException, CRLException {
		return loadCRL(in, CRLUtil.jceProvider);
	}
	
	/**
	 * Returns the first trusted certificate whose subject equals the CRL issuer and whose key
	 * usage is absent or allows CRL signing, or null if none matches. For example, a key usage
	 * array with index 6 false is skipped even when the names match.
	 */
	public static X509Certificate getCRLIssuerCertificate(X509CRL crl,
	                                                      Certificate[] trustedCRLIssuers) {
		X509Certificate crlIssuer = null;
		for(int i=0; i<trustedCRLIssuers.length; i++) {
			X509Certificate crlIssuerCert = (X509Certificate)trustedCRLIssuers[i];
			if(crl.getIssuerX500Principal().equals(crlIssuerCert.getSubjectX500Principal())) {
				// Key usage bit 6 is cRLSign
				boolean[] keyUsage = crlIssuerCert.getKeyUsage();
				if(keyUsage == null || keyUsage[6]) {
					crlIssuer = crlIssuerCert;
					break;
				}
			}
		}
		return crlIssuer;
	}

	
	public static void verifyCRLIssuerCertPath(X509CRL crl, Certificate[] trustedCRLIssuers) throws CRLException {
		X509Certificate crlIssuer = getCRLIssuerCertificate(crl, trustedCRLIssuers);
		if(crlIssuer == null) {
			throw new CRLIssuerCertificateNotFoundException();
		}
		
		// Walk up the chain until a self-signed root is reached
		X509Certificate issuer = crlIssuer;
		for(;;) {
			if(issuer.getSubjectX500Principal().equals(issuer.getIssuerX500Principal())) {
				try {
					// Any failure, including the provider lookup by name, is reported as an
					// invalid root signature.
					issuer.verify(issuer.getPublicKey(), CRLUtil.jceProvider.getName());
				} catch(Exception e) {
					throw new CRLIssuerCertPathException("Invalid root certificate signature.");
				}
				break;
			} else {
				X509Certificate issuerCA = null;
				// Picks the first trusted entry whose subject equals the current certificate's
				// issuer name.
				for(int i=0; i<trustedCRLIssuers.length; i++) {
					X509Certificate entry = (X509Certificate)trustedCRLIssuers[i];
					if(issuer.getIssuerX500Principal().equals(entry.getSubjectX500Principal())) {
						issuerCA = entry;
						break;
					}
				}
				if(issuerCA == null) {
					throw new CRLIssuerCertPathException("CRL issuer certificate paths is incomplete.");
				}
				
				try {
					issuer.verify(issuerCA.getPublicKey(), CRLUtil.jceProvider.getName());
				} catch(Exception e) {
					throw new CRLIssuerCertPathException("Invalid intermediate certificate signature.");
				}
				
				issuer = issuerCA;
			}
		}
	}
	
	/**
	 * Only SignatureException is wrapped; key, algorithm and provider errors propagate as
	 * declared.
	 */
	public static void verifyCRLSignature(X509CRL crl, PublicKey issuerPublicKey) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, CRLException {
		try {
			crl.verify(issuerPublicKey, CRLUtil.jceProvider.getName());
		} catch(SignatureException e) {
			throw new CRLSignatureException("Invalid CRL signature.");
		}
	}
	
	/**
	 * Parses the certificate file named by the first argument and then discards it; any error,
	 * including a missing argument, is printed.
	 */
	public static void main(String[] args) {
		InputStream in = null;
		try {
			in = new FileInputStream(args[0]);
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509", CRLUtil.jceProvider);
			X509Certificate subject = (X509Certificate)cf.generateCertificate(in);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(IOException e) {}
		}
	}
}
