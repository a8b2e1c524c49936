/*
 * Adds file loading and subject-name helpers to BouncyCastle's certificate object.
 * getInstanceFromFile lets the JCA X.509 factory parse the file, then re-parses its DER encoding
 * into an X509CertificateStructure to build this subclass. getSubjectNames walks the subject's
 * OIDs into a Names, and getSubjectDNString delegates to CertUtils for the RFC 2253 string.
 */
package com.obrenor.cert;

import com.obrenor.util.CertUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.X509CertificateObject;

/**
 * This class extends {@link org.bouncycastle.jce.provider.X509CertificateObject}.
 * Use this class to replace org.bouncycastle.jce.provider.X509CertificateObject.
 */
public class X509Certificate extends X509CertificateObject {

	public X509Certificate(X509CertificateStructure c) throws CertificateParsingException {
		super(c);
	}

	/**
	 * This static method read a certificate from a PEM or DER file.
	 * @param	certFileName	certificate file name
	 * @return					X509Certificate obj
	 */
	public static X509Certificate getInstanceFromFile(String certFileName) throws IOException, CertificateException {
		InputStream fis = new FileInputStream(certFileName);
		try {
			// The standard X.509 CertificateFactory accepts both PEM and DER input, so one path
			// serves both file forms; only the first certificate in the file is read.
			java.security.cert.Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(fis);
			// Encoding and parsing again turns the provider-neutral certificate into the structure
			// that the superclass constructor needs.
			return new X509Certificate(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
		} finally {
			fis.close();
		}
	}

	/**
	 * Return subject's attribute names and values in the DN's order.
	 * @return subject names
	 */
	public Names getSubjectNames() {
		Names names = new Names();
		// The cast relies on the superclass returning BouncyCastle's X509Principal from
		// getSubjectDN.
		X509Principal subject = (X509Principal) getSubjectDN();
		Vector oids = subject.getOIDs();
		Vector values = subject.getValues();
		for (int i = 0; i < oids.size(); i++) {
			DERObjectIdentifier oid = (DERObjectIdentifier) oids.elementAt(i);
			// Known OIDs become short symbols such as CN or O; unknown ones fall back to their
			// dotted OID text, so every attribute gets a name.
			String name = (String) X509Name.DefaultSymbols.get(oid);
			// OIDs and values are parallel Vectors, matched by index i.
			names.addItem(name != null ? name : oid.getId(), (String) values.elementAt(i));
		}
		return names;
	}

	/**
	 * Return subject DN as a String in Normal form.
	 * @return subject DN as a String
	 */
	public String getSubjectDNString() {
		return CertUtils.getX509NameString(getSubjectX500Principal());
	}
}
