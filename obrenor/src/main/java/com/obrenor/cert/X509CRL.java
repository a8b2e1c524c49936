/*
 * Builds CRL objects from DER bytes, PEM or Base64 text, an existing JCA CRL, a file, a URL or a
 * stream, and adds issuer-name and validity-window helpers. Every factory ends in
 * engineGenerateCRL, which peeks at the first byte to pick readDERCRL or readPEMCRL. The PEM path
 * strips armour lines with readLine, Base64-decodes the rest and then also goes through
 * readDERCRL. engineGenerateCRL closes any stream it is given, and PEM input with no body lines
 * yields null instead of an exception.
 */
package com.obrenor.cert;

import com.obrenor.util.CertUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.security.cert.CRLException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CRLObject;
import org.bouncycastle.util.encoders.Base64;

/**
 * This class extends {@link org.bouncycastle.jce.provider.X509CRLObject}.
 * Use this class to replace org.bouncycastle.jce.provider.X509CRLObject.
 */
public class X509CRL extends X509CRLObject{
    
    static {
        // 加载BouncyCastle provider
        if (Security.getProvider("BC") == null) {
            // Runs once when the class loads and registers BouncyCastle only if no provider named
            // BC exists, so loading the class never adds a duplicate provider.
            Security.addProvider(new BouncyCastleProvider());
        }
    }

	public X509CRL(CertificateList c) throws CRLException {
		super(c);
	}
	
    /**
     * return a X509CRL obj from a binary
     * @param 	derCRLEncoded		binary CRL data
     * @return
     * @throws CRLException
     */
    public static X509CRL getInstance(byte[] derCRLEncoded)throws CRLException{
        // ASN1InputStream is itself an InputStream over the array, so these bytes pass through the
        // same first-byte format detection as any stream.
        ASN1InputStream	in = new ASN1InputStream(derCRLEncoded);	
        return engineGenerateCRL(in);
    }
    
	/**
     * return a X509CRL obj from a jcajce CRL
     * @param crl    	jcajce CRL
     * @return
     * @throws CRLException
     */
    public static X509CRL getInstance(java.security.cert.X509CRL crl)throws CRLException{
		return getInstance(crl.getEncoded());
    }
    
    /**
     * return a X509CRL obj from a base64 string
     * @param 	pemCRLString		base64 string
     * @return
     * @throws CRLException
     */
    public static X509CRL getInstance(String pemCRLString)throws CRLException{
		// The string's bytes in the platform default charset go through format detection, and text
		// whose first byte is not 0x30 is parsed as PEM.
		ASN1InputStream in = new ASN1InputStream(pemCRLString.getBytes());
		return engineGenerateCRL(in);
    }		
	
	/**
	 * This static method read a CRL from a PEM or DER file. 
	 * @param	cRLFileName		CRL file name
	 * @return					X509CRL obj
	 */
	@SuppressWarnings("resource")
	public static X509CRL getInstanceFromFile(String cRLFileName){
		InputStream fis = null;
		try {
			fis = new FileInputStream(cRLFileName);
			// Any failure, such as a missing file or unparsable content, is printed and becomes a
			// null return; engineGenerateCRL has already closed the stream, so the close below
			// closes it a second time.
			return engineGenerateCRL(fis);
		} catch (Exception e){
            e.printStackTrace();
            return null;
        } finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * get a <code>X509CRL</code> from url
	 * @param 	uRLString	url string
	 * @return	<code>X509CRL</code> object
	 */
    @SuppressWarnings("resource")
	public static X509CRL getInstanceFromURL(String uRLString) throws IOException, CRLException{
        X509CRL x509CRL = null;
        URL url;
        HttpURLConnection httpURL = null;
        try {
            url = new URL(uRLString);
            httpURL = (HttpURLConnection) url.openConnection();
            httpURL.addRequestProperty("User-agent",
                    "Mozilla/4.0+(compatible;+MSIE+6.0;+Windows+NT+5.1;+SV1)");
            // An IOException from opening or reading the response propagates to the caller, and
            // the finally block disconnects in every case.
            x509CRL = getInstance(httpURL.getInputStream());
        }finally{
            if (httpURL != null) {
                httpURL.disconnect();
            }
        }
        return x509CRL;
    }
	
	/**
     * return a X509CRL obj from an inputstream
     * @param 	in			inputstream
     * @return
     * @throws CRLException
     */
    public static X509CRL getInstance(InputStream in)throws CRLException{
        return engineGenerateCRL(in);
    }

	/**
	 * Return CRL's issuer DN as a String in Normal form.
	 * @return issuer DN as a String
	 */
	public String getIssuerDNString() {
		return CertUtils.getX509NameString(getIssuerX500Principal());
	}
	
	/**
	 * Check the cRLs's validity with current date.
	 * @return true if valid 
	 */
	public boolean isOnValidPeriod() {
		Date thisUpdate = this.getThisUpdate();
		Date nextUpdate = this.getNextUpdate();
		Date now = new Date();
		// Both bounds count as valid because before and after are strict: with thisUpdate at 10:00
		// and nextUpdate at 12:00, a check at exactly 12:00 returns true and one at 12:01 returns
		// false.
		return !(now.before(thisUpdate) || now.after(nextUpdate));
	}
	
	
    public static X509CRL engineGenerateCRL(InputStream inStream) throws CRLException {
    	if (!inStream.markSupported())
			inStream = new BufferedInputStream(inStream);
		try {
			// The mark lets reset push the single peeked byte back, so the chosen reader sees the
			// input from its start; streams without mark support were wrapped in a
			// BufferedInputStream above.
			inStream.mark(10);
			int c = inStream.read();
			if (c == 0x30) { // ASN.1 SEQUENCE: DER CRL
				inStream.reset();
				return readDERCRL(inStream);
			}else{ // BASE64 CRL
				inStream.reset();
				return readPEMCRL(inStream);
			}
		} catch (Exception e) {
			// Every failure, including a ClassCastException when the first object is not a
			// sequence, surfaces as a CRLException that carries only the original exception's
			// toString text.
			throw new CRLException(e.toString());
		}finally{
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    private static X509CRL readDERCRL(InputStream in) throws IOException, CRLException {
		ASN1InputStream dIn = new ASN1InputStream(in);
		// Only the first ASN.1 object is read, and anything after it in the stream is ignored.
		return new X509CRL(new CertificateList((ASN1Sequence) dIn.readObject()));
	}

	private static X509CRL readPEMCRL(InputStream in) throws IOException, CRLException {
		StringBuffer pemBuf = new StringBuffer();
		String line;
		while ((line = readLine(in)) != null) {
			// Only whole lines that exactly match one of these four armour lines are dropped;
			// every other line, blank ones included, is appended to the Base64 text.
			if (line.equals("-----BEGIN CRL-----") || 
				line.equals("-----BEGIN X509 CRL-----") || 
				line.equals("-----END CRL-----") || 
				line.equals("-----END X509 CRL-----")) {
			}else{
				pemBuf.append(line);
			}
		}
		if (pemBuf.length() != 0) {
			ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(pemBuf.toString()));
			return readDERCRL(bIn);
		}
		return null;
	}

	private static String readLine(InputStream in) throws IOException {
		int c;
		StringBuffer l = new StringBuffer();
		// Reads one byte at a time and casts each to a char while dropping carriage returns, so
		// the bytes AB\r\n give the line AB.
		while (((c = in.read()) != '\n') && (c >= 0)) {
			if (c != '\r') {
				l.append((char) c);
			}
		}
		// Returns null only at end of stream with nothing read; a last line without a newline is
		// still returned, and an empty line gives an empty string.
		if (c < 0 && l.length() == 0) {
			return null;
		}
		return l.toString();
	}
	
	public static void main(String[] args) {
		getInstanceFromFile("D:/cafiles/testca.crl");
	}
}
