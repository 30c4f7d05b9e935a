/*
 * Exercises CRLManager end to end with certificates and CRLs generated at test time and served by
 * an in-process HTTP server. Keys are made once per class, while the root certificate, the server
 * and the temporary cache folder are recreated for each test, all dated relative to the
 * per-instance now. Each test either seeds the cache through cache() or puts bytes in served for
 * the server to return. It then calls loadLocalCRLs or loadCRLs and checks the single result's
 * status and exception.
 */
package com.tordafen.crl;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tordafen.crl.exceptions.CRLDownloadException;
import com.tordafen.crl.exceptions.CRLExpiredException;
import com.tordafen.crl.exceptions.CRLIssuerCertPathException;
import com.tordafen.crl.exceptions.CRLIssuerCertificateNotFoundException;
import com.tordafen.crl.exceptions.CRLNotFoundException;
import com.tordafen.crl.exceptions.CRLSignatureException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.SizeLimitExceededException;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs both jobs through CRLManager, with CA material made at run time by Bouncy Castle 1.46
// and CRLs served over HTTP on 127.0.0.1
public class CRLManagerTest {

	static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * rootKey signs the root certificate and its CRLs, and subKey the intermediate. otherKey is
	 * both every user's public key and the key used for forged signatures.
	 */
	static KeyPair rootKey, subKey, otherKey;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Path on the server -> CRL bytes it serves, 404 for any other path
	Hashtable served = new Hashtable();

	HttpServer server;

	/**
	 * JUnit builds a new instance per test, so each test gets its own now; every certificate and
	 * CRL date is offset from it and the same value is passed as the check time.
	 */
	Date now = new Date();

	X509Certificate root;

	@BeforeClass
	public static void makeKeys() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		rootKey = generator.generateKeyPair();
		subKey = generator.generateKeyPair();
		otherKey = generator.generateKeyPair();
	}

	@Before
	public void startServer() throws Exception {
		// Self-signed: subject and issuer are both CN=Root and it is signed with its own key.
		// Serial 100 differs from the small serials given to users.
		root = certificate("CN=Root", rootKey.getPublic(), "CN=Root", rootKey.getPrivate(), 100);
		// Port 0 lets the system pick a free port, which url() reads back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				byte body[] = (byte[])served.get(exchange.getRequestURI().getPath());
				// A path beginning with /cut that has a body simulates a broken transfer. A
				// response length of 0 makes the server use chunked encoding, and the thrown
				// IOException ends the exchange before the body is complete.
				if(body != null && exchange.getRequestURI().getPath().startsWith("/cut")) {
					// Sends half the CRL, then drops the connection
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(body, 0, body.length / 2);
					exchange.getResponseBody().flush();
					throw new IOException("Connection dropped");
				}
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				try {
					if(body != null) {
						out.write(body);
					}
				} finally {
					out.close();
				}
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	CRLManager manager(long cacheLimit) {
		return new CRLManager(folder.getRoot(), cacheLimit);
	}

	/**
	 * Builds a certificate valid from one day before now to one day after. With URIs, it adds a
	 * non-critical CRL distribution points extension holding a single distribution point whose
	 * full name lists every URI in order.
	 */
	X509Certificate certificate(String subject, PublicKey key, String issuer, PrivateKey signingKey, long serial, String... uris) throws Exception {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serial));
		generator.setSubjectDN(new X500Principal(subject));
		generator.setIssuerDN(new X500Principal(issuer));
		generator.setNotBefore(new Date(now.getTime() - DAY));
		generator.setNotAfter(new Date(now.getTime() + DAY));
		generator.setPublicKey(key);
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		if(uris.length > 0) {
			ASN1Encodable names[] = new ASN1Encodable[uris.length];
			for(int i=0; i<uris.length; i++) {
				names[i] = new GeneralName(GeneralName.uniformResourceIdentifier, uris[i]);
			}
			DistributionPointName name = new DistributionPointName(new GeneralNames(new DERSequence(names)));
			generator.addExtension(X509Extensions.CRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(name, null, null)}));
		}
		return generator.generate(signingKey, "BC");
	}

	// A user certificate issued by CN=Root, with one distribution point holding the URIs
	X509Certificate user(long serial, String... uris) throws Exception {
		// Every user shares otherKey's public key; only the serial and the URIs vary, and the
		// serial also sets the common name.
		return certificate("CN=User " + serial, otherKey.getPublic(), "CN=Root", rootKey.getPrivate(), serial, uris);
	}

	// revoked holds {serial, reason} pairs; reason 0 leaves the entry without a reason code
	byte[] crl(String issuer, PrivateKey signingKey, long nextUpdateDays, int revoked[][]) throws Exception {
		X509V2CRLGenerator generator = new X509V2CRLGenerator();
		generator.setIssuerDN(new X500Principal(issuer));
		// thisUpdate is two days before nextUpdate. With 1 the CRL runs from yesterday to tomorrow
		// and is current at now; with -1 it ran from three days ago to yesterday and is expired.
		generator.setThisUpdate(new Date(now.getTime() + (nextUpdateDays - 2) * DAY));
		generator.setNextUpdate(new Date(now.getTime() + nextUpdateDays * DAY));
		generator.setSignatureAlgorithm("SHA256WithRSAEncryption");
		for(int i=0; i<revoked.length; i++) {
			generator.addCRLEntry(BigInteger.valueOf(revoked[i][0]), now, revoked[i][1]);
		}
		return generator.generate(signingKey, "BC").getEncoded();
	}

	byte[] rootCRL(long nextUpdateDays, int revoked[][]) throws Exception {
		return crl("CN=Root", rootKey.getPrivate(), nextUpdateDays, revoked);
	}

	// Puts a CRL in the cache as the README describes it: named after the SHA-1 of its URL
	void cache(String url, byte crl[]) throws Exception {
		// The file name is the lowercase hex of the 20-byte digest, so 40 characters, followed by
		// .crl.
		byte digest[] = MessageDigest.getInstance("SHA-1").digest(url.getBytes());
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), new String(Hex.encode(digest)) + ".crl"));
		try {
			out.write(crl);
		} finally {
			out.close();
		}
	}

	private void assertStatus(int status, CRLVerificationResult results[]) {
		assertEquals(1, results.length);
		assertEquals(String.valueOf(results[0].getProcessCRLException()), status, results[0].getCertificateStatus());
	}

	private void assertFailure(Class exception, CRLVerificationResult results[]) {
		// Failures are expected as status 100 with the exception stored on the result rather than
		// thrown.
		assertStatus(100, results);
		assertTrue(String.valueOf(results[0].getProcessCRLException()), exception.isInstance(results[0].getProcessCRLException()));
	}

	// Job 1: checking against the cached CRLs

	@Test
	public void cachedCRLGivesEachStatus() throws Exception {
		String url = url("/root.crl");
		// Serial 1 is absent, 2 carries reason 1, 3 has no reason and 4 carries reason 8. user(i +
		// 1) checks serials 1 to 4, and the expected statuses show reason 8 giving the same 50 as
		// an absent serial.
		cache(url, rootCRL(1, new int[][] {{2, 1}, {3, 0}, {4, 8}}));
		int expected[] = {50, 1, 0, 50};
		for(int i=0; i<expected.length; i++) {
			CRLVerificationResult results[] = manager(0).loadLocalCRLs(user(i + 1, url), new Certificate[] {root}, now);
			assertStatus(expected[i], results);
			assertEquals(url, results[0].getURLDistributionPoint());
		}
	}

	@Test
	public void onlyHttpDistributionPointsAreChecked() throws Exception {
		String url = url("/root.crl");
		cache(url, rootCRL(1, new int[0][]));
		// A certificate without URIs has no distribution point and yields null. With an LDAP and
		// an HTTP URI, only the HTTP one produces a result.
		assertNull(manager(0).loadLocalCRLs(user(1), new Certificate[] {root}, now));
		CRLVerificationResult results[] = manager(0).loadLocalCRLs(user(1, "ldap://127.0.0.1/cn=Root", url), new Certificate[] {root}, now);
		assertStatus(50, results);
		assertEquals(url, results[0].getURLDistributionPoint());
	}

	// Job 2: downloading into the cache while checking

	@Test
	public void missingCRLIsDownloadedThenFoundInCache() throws Exception {
		X509Certificate user = user(1, url("/root.crl"));
		served.put("/root.crl", rootCRL(1, new int[0][]));
		// Limit 0 is used wherever downloads must succeed, so these tests rely on it not blocking
		// a download.
		assertStatus(50, manager(0).loadCRLs(user, new Certificate[] {root}, now, false, true));
		// Emptying the server proves the local-only check reads the file the download left in the
		// cache.
		served.clear();
		assertStatus(50, manager(0).loadLocalCRLs(user, new Certificate[] {root}, now));
	}

	@Test
	public void expiredCRLIsDownloadedAgain() throws Exception {
		X509Certificate user = user(1, url("/root.crl"));
		// The cached CRL expired yesterday, so getting the revoked status from the served CRL
		// proves the cached one was replaced.
		cache(url("/root.crl"), rootCRL(-1, new int[0][]));
		served.put("/root.crl", rootCRL(1, new int[][] {{1, 1}}));
		assertStatus(1, manager(0).loadCRLs(user, new Certificate[] {root}, now, false, true));
	}

	@Test
	public void nothingIsDownloadedWithoutAutoRefresh() throws Exception {
		served.put("/root.crl", rootCRL(1, new int[0][]));
		// With the last argument false, the served CRL is not fetched, the result reports it
		// missing, and the cache stays empty.
		assertFailure(CRLNotFoundException.class, manager(0).loadCRLs(user(1, url("/root.crl")), new Certificate[] {root}, now, false, false));
		assertEquals(0, folder.getRoot().list().length);
	}

	@Test
	public void cacheLimitCountsCachedCRLs() throws Exception {
		byte crl[] = rootCRL(1, new int[0][]);
		cache(url("/a.crl"), crl);
		served.put("/b.crl", crl);
		X509Certificate user = user(1, url("/b.crl"));
		// a.crl alone already takes crl.length bytes, so a limit one byte below that refuses the
		// download. A limit of three CRLs leaves room for both a.crl and b.crl.
		assertFailure(SizeLimitExceededException.class, manager(crl.length - 1).loadCRLs(user, new Certificate[] {root}, now, false, true));
		assertStatus(50, manager(3 * crl.length).loadCRLs(user, new Certificate[] {root}, now, false, true));
	}

	@Test
	public void badDownloadsAreNotKept() throws Exception {
		byte crl[] = rootCRL(1, new int[0][]);
		byte half[] = new byte[crl.length / 2];
		System.arraycopy(crl, 0, half, 0, half.length);
		X509Certificate user = user(1, url("/root.crl"));
		cache(url("/root.crl"), rootCRL(-1, new int[0][]));
		served.put("/root.crl", half);
		// Once in place of the expired CRL, once in place of the missing one
		assertFailure(CRLDownloadException.class, manager(0).loadCRLs(user, new Certificate[] {root}, now, false, true));
		assertFailure(CRLDownloadException.class, manager(0).loadCRLs(user, new Certificate[] {root}, now, false, true));
		// An empty folder means the expired CRL is gone and neither half download was stored.
		assertEquals(0, folder.getRoot().list().length);
		served.put("/root.crl", crl);
		assertStatus(50, manager(0).loadCRLs(user, new Certificate[] {root}, now, false, true));

		served.put("/cut.crl", crl);
		// Here the connection drops mid-body, so the expected exception is an IOException.
		assertFailure(IOException.class, manager(0).loadCRLs(user(1, url("/cut.crl")), new Certificate[] {root}, now, false, true));
		// Only the good CRL from /root.crl stays
		assertEquals(1, folder.getRoot().list().length);
	}

	// Error paths: status 100 with the exception that says why

	@Test
	public void unusableCRLsGiveTheirException() throws Exception {
		cache(url("/expired.crl"), rootCRL(-1, new int[0][]));
		assertFailure(CRLExpiredException.class, manager(0).loadLocalCRLs(user(1, url("/expired.crl")), new Certificate[] {root}, now));

		// The issuer name matches the root, but the signature is made with otherKey, so only
		// signature verification can reject it.
		cache(url("/forged.crl"), crl("CN=Root", otherKey.getPrivate(), 1, new int[0][]));
		assertFailure(CRLSignatureException.class, manager(0).loadLocalCRLs(user(1, url("/forged.crl")), new Certificate[] {root}, now));

		// Nothing is cached or served at /missing.crl, so even with downloading on, the server's
		// 404 ends as not found.
		assertFailure(CRLNotFoundException.class, manager(0).loadCRLs(user(1, url("/missing.crl")), new Certificate[] {root}, now, false, true));
	}

	@Test
	public void issuerMustChainToSelfSignedRoot() throws Exception {
		X509Certificate user = user(1, url("/sub.crl"));
		// The CRL is issued by CN=Sub, so checking it needs a path from Sub up to the self-signed
		// root.
		cache(url("/sub.crl"), crl("CN=Sub", subKey.getPrivate(), 1, new int[0][]));
		X509Certificate sub = certificate("CN=Sub", subKey.getPublic(), "CN=Root", rootKey.getPrivate(), 101);
		X509Certificate forgedSub = certificate("CN=Sub", subKey.getPublic(), "CN=Root", otherKey.getPrivate(), 102);
		assertStatus(50, manager(0).loadLocalCRLs(user, new Certificate[] {sub, root}, now));
		// Without sub, no certificate matches the CRL issuer; without root, the path has no
		// self-signed anchor; forgedSub names Root as issuer but is signed with otherKey, so its
		// path breaks.
		assertFailure(CRLIssuerCertificateNotFoundException.class, manager(0).loadLocalCRLs(user, new Certificate[] {root}, now));
		assertFailure(CRLIssuerCertPathException.class, manager(0).loadLocalCRLs(user, new Certificate[] {sub}, now));
		assertFailure(CRLIssuerCertPathException.class, manager(0).loadLocalCRLs(user, new Certificate[] {forgedSub, root}, now));
	}
}
