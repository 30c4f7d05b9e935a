/*
 * Keeps downloaded CRLs as files in a single directory, one file per distribution point URL. store
 * copies the URL's content into the file, and can refuse when the directory's current size plus
 * the stream's available() estimate would exceed a byte budget. getCRL parses that file back into
 * an X509CRL, and delete removes it. All three find the file through getCRLFile, so a given URL
 * string always maps to the same file name.
 */
package com.tordafen.crl;

import com.tordafen.crl.exceptions.CRLNotFoundException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;

import javax.naming.SizeLimitExceededException;

import org.bouncycastle.util.encoders.Hex;

class CRLDirectoryHandler {

	private File directory;
	
	/**
	 * Byte budget for the whole directory, checked only in store; the one-argument constructor
	 * sets it to 0.
	 */
	private long nbBytesMax;
	
	public CRLDirectoryHandler(File directory, long nbBytesMax) {
		this.directory = directory;
		this.nbBytesMax = nbBytesMax;
	}
	
	public CRLDirectoryHandler(File directory) {
		this.directory = directory;
		this.nbBytesMax = 0;
	}
	
	
	public File getDirectory() {
		return this.directory;
	}
	
	/**
	 * Returns null when nothing is cached for the URL and does not download. Parse errors
	 * propagate, and the stream is closed in finally with close errors ignored.
	 */
	public X509CRL getCRL(String crlURL) throws FileNotFoundException, CertificateException, CRLException, NoSuchAlgorithmException {
		File file = getCRLFile(crlURL);
		if(!file.exists()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			return CRLUtil.loadCRL(in);
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(IOException e) {}
		}
	}
	
	public void store(String crlURL) throws IOException, CRLException, SizeLimitExceededException, NoSuchAlgorithmException {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			try {
				URL url = new URL(crlURL);
				in = url.openStream();
			} catch(FileNotFoundException e) {
				// A missing remote resource is reported as CRLNotFoundException instead of a plain
				// file error.
				throw new CRLNotFoundException();
			}
			// A limit of 0 means no size limit
			if(this.nbBytesMax != 0 && ((getCacheSize() + in.available()) > this.nbBytesMax)) {
				throw new SizeLimitExceededException();
			}
			File crlFile = getCRLFile(crlURL);
			
			// Creating the output stream creates or truncates the file, so storing the same URL
			// again replaces the earlier CRL.
			out = new FileOutputStream(crlFile);
			byte buffer[] = new byte[4096];
			int nbBytesRead;
			try {
				while((nbBytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, nbBytesRead);
				}
				out.flush();
			} catch(IOException e) {
				// A download cut short leaves no partial CRL in the cache
				out.close();
				crlFile.delete();
				throw e;
			}
		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(IOException e) {}
			try {
				if(out != null) {
					out.close();
				}
			} catch(IOException e) {}
		}
	}
	
	/**
	 * Returns false when the file was absent or could not be removed, and also when SHA1 is
	 * unavailable.
	 */
	public boolean delete(String crlURL) {
		try {
			return getCRLFile(crlURL).delete();
		} catch(NoSuchAlgorithmException e) {
			return false;
		}
	}
	
	/**
	 * Sums the length of each entry directly inside the directory; the directory must exist, since
	 * listFiles returns null otherwise.
	 */
	private long getCacheSize() {
		long cacheSize = 0;
		File files[] = this.directory.listFiles();
		for(int i=0; i<files.length; i++) {
			cacheSize += files[i].length();
		}
		return cacheSize;
	}
	
	// The cached file is named after the SHA1 hash of the CRL URL
	private File getCRLFile(String crlURL) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA1", CRLUtil.getJCEProvider());
		// The URL is turned into bytes with the platform default charset; the 20-byte digest
		// becomes 40 hex characters, plus ".crl", giving a 44-character file name.
		byte digest[] = md.digest(crlURL.getBytes());
		String crlFileName = new StringBuffer()
			.append(new String(Hex.encode(digest)))
			.append(".crl")
			.toString();
		return new File(directory, crlFileName);
	}
}
