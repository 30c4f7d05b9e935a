/*
 * Command-line front end for CRLManager. It parses an optional flag, a cache directory, a byte
 * limit and certificate files, then asks the manager for one verification result per distribution
 * point and prints each one. Without the flag only cached CRLs are consulted; with it the manager
 * may fetch them.
 */
import com.tordafen.crl.CRLManager;
import com.tordafen.crl.CRLVerificationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

// Checks a certificate against its CRLs, from the cache or, with --download, downloading them when missing or expired.
// Usage: [--download] CACHE_DIR CACHE_LIMIT CERTIFICATE [ISSUER_CERTIFICATE...]
public class CheckCertificate {

	public static void main(String[] args) throws Exception {
		// The flag is recognised only as the very first argument; anywhere else it would be taken
		// as a positional argument.
		boolean download = args.length > 0 && args[0].equals("--download");
		int first = download ? 1 : 0;
		// At least three positional arguments must remain after the flag; any beyond the third are
		// issuer certificates, so the issuer array may be empty.
		if(args.length - first < 3) {
			System.err.println("Usage: [--download] CACHE_DIR CACHE_LIMIT CERTIFICATE [ISSUER_CERTIFICATE...]");
			System.exit(2);
		}
		File cacheDirectory = new File(args[first]);
		// mkdirs returns false without throwing when the directory already exists, so an existing
		// cache is simply reused.
		cacheDirectory.mkdirs();
		long cacheLimit = Long.parseLong(args[first + 1]);
		X509Certificate subject = (X509Certificate)readCertificate(args[first + 2]);
		Certificate issuers[] = new Certificate[args.length - first - 3];
		for(int i=0; i<issuers.length; i++) {
			issuers[i] = readCertificate(args[first + 3 + i]);
		}

		CRLManager manager = new CRLManager(cacheDirectory, cacheLimit);
		CRLVerificationResult results[];
		if(download) {
			results = manager.loadCRLs(subject, issuers, new Date(), false, true);
		} else {
			results = manager.loadLocalCRLs(subject, issuers, new Date());
		}
		if(results == null) {
			System.out.println("The certificate has no CRL distribution point.");
			return;
		}
		for(int i=0; i<results.length; i++) {
			String line = results[i].getURLDistributionPoint() + " " + results[i].getCertificateStatus();
			if(results[i].getProcessCRLException() != null) {
				line += " " + results[i].getProcessCRLException().toString();
			}
			System.out.println(line);
		}
	}

	// PEM or DER
	private static Certificate readCertificate(String fileName) throws IOException, CertificateException {
		InputStream in = new FileInputStream(fileName);
		try {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		} finally {
			in.close();
		}
	}
}
