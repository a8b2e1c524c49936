/*
 * Checks a detached or embedded PKCS#7 signed-data blob against its original content, supplied as
 * bytes, as a string or as a file path, and reports the signer certificate or the signature value.
 * The public entry points turn the text form into DER bytes and hand off to one of two
 * verifyAndParsePkcs7 overloads. Each overload parses the ContentInfo, collects the embedded
 * certificates and finds the one named by the single SignerInfo. It then checks the signature with
 * that certificate's public key. Structural problems surface as unchecked SecurityException, a bad
 * signature as SignatureVerifyException carrying the signer, and parse or algorithm failures as
 * CryptoException.
 */
package com.obrenor.svm;

import com.obrenor.cryptorole.CryptoException;
import com.obrenor.cryptorole.SignatureVerifyException;
import com.obrenor.util.DERUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.util.encoders.Base64;

/**
 * Implementing PKCSObjectIdentifiers brings constants such as signedData and
 * pkcs_9_at_messageDigest into scope unqualified; they are used below for the content-type check
 * and the attribute lookup.
 */
public class FileSignVerify implements PKCSObjectIdentifiers
{
	/**
	 * Dotted object identifiers that getDigestAlgorithm maps to JCA algorithm names; any OID not
	 * listed here is passed through unchanged.
	 */
	private static final String	ID_PKCS7_DATA					= "1.2.840.113549.1.7.1";
	private static final String	ID_PKCS7_SIGNED_DATA			= "1.2.840.113549.1.7.2";
	private static final String	ID_MD5							= "1.2.840.113549.2.5";
	private static final String	ID_MD2							= "1.2.840.113549.2.2";
	private static final String	ID_SHA1							= "1.3.14.3.2.26";
	private static final String	ID_SHA256						= "2.16.840.1.101.3.4.2.1";
	private static final String ID_RSA							= "1.2.840.113549.1.1.1";
	private static final String ID_DSA							= "1.2.840.10040.4.1";
	
	/**
	 * Returns the certificate whose key verified the signature over oriData; if oriData is null,
	 * the content embedded in the PKCS#7 is used instead.
	 */
	public static X509Certificate verifySignature(byte[] oriData, String signedDataStr)
			throws SignatureVerifyException, CryptoException, InvalidKeyException, SignatureException {
		byte[] pkcs7 = null;
		// DER for a PKCS#7 starts with a SEQUENCE tag 0x30, whose Base64 form always begins with
		// "M" while its hex form begins with "30", so the first character selects the decoder.
		if (!signedDataStr.startsWith("M"))
			pkcs7 = DERUtils.HexStringToBytes(signedDataStr);
		else
			pkcs7 = Base64.decode(signedDataStr);
		SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(oriData, pkcs7);
		return signerAndEncryptedDigest.getSigner();
	}
	
	/**
	 * Same as the byte version but streams the original content from a file, so content embedded
	 * in the PKCS#7 is never used here.
	 */
	public static X509Certificate verifySignature(String fileName, String signedDataStr)
			throws SignatureVerifyException, CryptoException, InvalidKeyException, SignatureException, IOException {
		byte[] pkcs7 = null;
		if (!signedDataStr.startsWith("M"))
			pkcs7 = DERUtils.HexStringToBytes(signedDataStr);
		else
			pkcs7 = Base64.decode(signedDataStr);
		SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(fileName, pkcs7);
		return signerAndEncryptedDigest.getSigner();
	}

	/**
	 * Verifies the signature and then returns the raw signature octets from the SignerInfo instead
	 * of the certificate.
	 */
	public static byte[] fetchEncryptedDigest(String toSignStr, String signedDataStr)
			throws SignatureVerifyException, CryptoException, InvalidKeyException, SignatureException {
		// getBytes() uses the platform default charset, so verification only succeeds when the
		// signer encoded the string the same way.
		byte[] oriData = toSignStr.getBytes();
		byte[] pkcs7 = null;
		if (!signedDataStr.startsWith("M"))
			pkcs7 = DERUtils.HexStringToBytes(signedDataStr);
		else
			pkcs7 = Base64.decode(signedDataStr);
		SignerAndEncryptedDigest signerAndEncryptedDigest = verifyAndParsePkcs7(oriData, pkcs7);
		return signerAndEncryptedDigest.getEncryptedDigest();			
	}

	/**
	 * Builds a JCA Signature name from the two OIDs. For example, ID_SHA256 with ID_RSA gives
	 * "SHA256withRSA", and an unlisted digest OID "1.2.3" with ID_RSA gives "1.2.3withRSA".
	 */
	private static String getDigestAlgorithm(String digestAlgorithm, String digestEncryptionAlgorithm) {
		String digestName = digestAlgorithm;
		String encryptionName = digestEncryptionAlgorithm;
		// 摘要算法
		if (digestAlgorithm.equals(ID_MD5)) {
			digestName = "MD5";
		} else if (digestAlgorithm.equals(ID_MD2)) {
			digestName = "MD2";
		} else if (digestAlgorithm.equals(ID_SHA1)) {
			digestName = "SHA1";
		} else if (digestAlgorithm.equals(ID_SHA256)) {
			digestName = "SHA256";
		}
		// 加密算法
		if (digestEncryptionAlgorithm.equals(ID_RSA)) {
			encryptionName = "RSA";
		} else if (digestEncryptionAlgorithm.equals(ID_DSA)) {
			encryptionName = "DSA";
		}
		// Signature.getInstance throws NoSuchAlgorithmException for a name no provider knows; the
		// callers wrap that in CryptoException.
		return new StringBuffer(digestName).append("with").append(encryptionName).toString();
	}

	/**
	 * Verifies in one pass over memory and returns the matching signer certificate together with
	 * the signature bytes. It fails if oriData is null and the PKCS#7 carries no content.
	 */
	public static SignerAndEncryptedDigest verifyAndParsePkcs7(byte[] oriData, byte[] pkcs7)
			throws SignatureVerifyException, CryptoException, InvalidKeyException, SignatureException {
		com.obrenor.cert.X509Certificate signCert = null;
		// 解析检查signedData
		ASN1InputStream din = new ASN1InputStream(pkcs7);
		DERObject pkcs;
		try {
			pkcs = din.readObject();
		} catch (IOException e) {
			throw new SecurityException("can't decode PKCS7SignedData object");
		}
		// The top level must be a SEQUENCE before ContentInfo.getInstance is applied to it.
		if (!(pkcs instanceof ASN1Sequence))
			throw new SecurityException("Not a valid PKCS#7 object - not a sequence");
		ContentInfo content = ContentInfo.getInstance(pkcs);
		// Only the signed-data content type is accepted; the exception message includes the dotted
		// OID that was found instead.
		if (!content.getContentType().equals(signedData))
			throw new SecurityException(
					new StringBuffer("Not a valid PKCS#7 signed-data object - wrong header ")
							.append(content.getContentType().getId()).toString());
		SignedData data = SignedData.getInstance(content.getContent());
		// 解析cert
		Collection certs = new ArrayList();
		// Every embedded certificate is parsed up front, and one unparseable entry aborts the
		// whole verification with CryptoException.
		if (data.getCertificates() != null) {
			Enumeration certEnum = ASN1Set.getInstance(data.getCertificates()).getObjects();
			while (certEnum.hasMoreElements())
				try {
					certs.add(new com.obrenor.cert.X509Certificate(
							X509CertificateStructure.getInstance(certEnum.nextElement())));
				} catch (CertificateParsingException e) {
					throw new CryptoException(e);
				}

		}
		// 如果调用者没有给出原文而data中带有原文，则使用其内容作为原始数据
		org.bouncycastle.asn1.pkcs.ContentInfo contentInfo = data.getContentInfo();
		DEREncodable contentObject = contentInfo.getContent();
		// Caller-supplied data takes precedence, so embedded content is used only when oriData is
		// null.
		if (contentObject != null && oriData == null) {
			DEROctetString octetString = (DEROctetString) contentObject;
			oriData = octetString.getOctets();
		}
		// 解析signerInfo
		ASN1Set signerinfos = data.getSignerInfos();
		// Rejects zero SignerInfos as well as more than one.
		if (signerinfos.size() != 1)
			throw new SecurityException("This PKCS#7 object has multiple SignerInfos - only one "
					+ "is supported at this time");
		SignerInfo signerInfo = SignerInfo.getInstance(signerinfos.getObjectAt(0));
		IssuerAndSerialNumber issuerAndSerial = signerInfo.getIssuerAndSerialNumber();
		BigInteger serialNumber = issuerAndSerial.getCertificateSerialNumber().getValue();
		X509Principal issuer = new X509Principal(issuerAndSerial.getName());
		// The signer is the first certificate whose serial number and issuer DN both equal the
		// SignerInfo's IssuerAndSerialNumber.
		Iterator certIterator = certs.iterator();
		while (certIterator.hasNext()) {
			com.obrenor.cert.X509Certificate cert = (com.obrenor.cert.X509Certificate) certIterator.next();
			if (serialNumber.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerDN())) {
				signCert = cert;
				break;
			}
		}
		// The serial appears in hexadecimal in the message, for example 255 becomes "ff".
		if (signCert == null)
			throw new SecurityException(new StringBuffer(
					"Can't find signing certificate with serial ").append(
					serialNumber.toString(16)).toString());
		// 从签名证书中取出公钥验证签名
		String digestAlgorithm = signerInfo.getDigestAlgorithm().getObjectId().getId();
		byte[] encryptedDigest = signerInfo.getEncryptedDigest().getOctets();
		String digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm().getObjectId()
				.getId();
		try {
			// The Signature instance is created and initialised before the data check, so an
			// unknown algorithm or an unusable key fails even when no data is available.
			Signature verifier = Signature.getInstance(getDigestAlgorithm(digestAlgorithm,
					digestEncryptionAlgorithm));
			verifier.initVerify(signCert.getPublicKey());
			if (oriData == null) {
				throw new CryptoException("Unable to get the original data to be signed.");
			}
			// 带签名属性时，签名是对签名属性做的，原文摘要在其messageDigest属性中
			ASN1Set signedAttributes = signerInfo.getAuthenticatedAttributes();
			boolean digestMatched = true;
			// With signed attributes, the signature covers the DER encoding of the attribute set,
			// and the content is bound only through the messageDigest attribute. The MessageDigest
			// is looked up by the dotted digest OID.
			if (signedAttributes != null) {
				digestMatched = isMessageDigest(signedAttributes, MessageDigest.getInstance(digestAlgorithm).digest(oriData));
				verifier.update(signedAttributes.getDEREncoded());
			} else
				verifier.update(oriData);
			// A digest mismatch and a failed signature check raise the same exception; the signer
			// is attached so callers can still report who signed.
			if (!digestMatched || !verifier.verify(encryptedDigest)) {
				SignatureVerifyException e = new SignatureVerifyException(new StringBuffer(
						"Signature verify failed, plaintext may be falsified. Signer is [")
						.append(signCert.getSubjectDNString()).append("]").toString());
				e.setSigner(signCert);
				throw e;
			}
			// 到这一步表示签名没有问题
			SignerAndEncryptedDigest signerAndEncryptedDigest = new SignerAndEncryptedDigest();
			signerAndEncryptedDigest.setSigner(signCert);
			signerAndEncryptedDigest.setEncryptedDigest(encryptedDigest);
			return signerAndEncryptedDigest;
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		}
	}
	
	/**
	 * Streaming counterpart of the byte overload. It reads the file once, feeding each chunk
	 * either straight into the verifier (no signed attributes) or into a digest that is later
	 * compared with the messageDigest attribute.
	 */
	public static SignerAndEncryptedDigest verifyAndParsePkcs7(String filePath, byte[] pkcs7)
			throws SignatureVerifyException, CryptoException, InvalidKeyException, SignatureException, IOException {
		com.obrenor.cert.X509Certificate signCert = null;
		// 解析检查signedData
		ASN1InputStream din = new ASN1InputStream(pkcs7);
		DERObject pkcs;
		try {
			pkcs = din.readObject();
		} catch (IOException e) {
			throw new SecurityException("can't decode PKCS7SignedData object");
		}
		if (!(pkcs instanceof ASN1Sequence))
			throw new SecurityException("Not a valid PKCS#7 object - not a sequence");
		ContentInfo content = ContentInfo.getInstance(pkcs);
		if (!content.getContentType().equals(signedData))
			throw new SecurityException(
					new StringBuffer("Not a valid PKCS#7 signed-data object - wrong header ")
							.append(content.getContentType().getId()).toString());
		SignedData data = SignedData.getInstance(content.getContent());
		// 解析cert
		Collection certs = new ArrayList();
		if (data.getCertificates() != null) {
			Enumeration certEnum = ASN1Set.getInstance(data.getCertificates()).getObjects();
			while (certEnum.hasMoreElements())
				try {
					certs.add(new com.obrenor.cert.X509Certificate(
							X509CertificateStructure.getInstance(certEnum.nextElement())));
				} catch (CertificateParsingException e) {
					throw new CryptoException(e);
				}

		}
		// 解析signerInfo
		ASN1Set signerinfos = data.getSignerInfos();
		if (signerinfos.size() != 1)
			throw new SecurityException("This PKCS#7 object has multiple SignerInfos - only one "
					+ "is supported at this time");
		SignerInfo signerInfo = SignerInfo.getInstance(signerinfos.getObjectAt(0));
		IssuerAndSerialNumber issuerAndSerial = signerInfo.getIssuerAndSerialNumber();
		BigInteger serialNumber = issuerAndSerial.getCertificateSerialNumber().getValue();
		X509Principal issuer = new X509Principal(issuerAndSerial.getName());
		Iterator certIterator = certs.iterator();
		while (certIterator.hasNext()) {
			com.obrenor.cert.X509Certificate cert = (com.obrenor.cert.X509Certificate) certIterator.next();
			if (serialNumber.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerDN())) {
				signCert = cert;
				break;
			}
		}
		if (signCert == null)
			throw new SecurityException(new StringBuffer(
					"Can't find signing certificate with serial ").append(
					serialNumber.toString(16)).toString());
		// 从签名证书中取出公钥验证签名
		String digestAlgorithm = signerInfo.getDigestAlgorithm().getObjectId().getId();
		byte[] encryptedDigest = signerInfo.getEncryptedDigest().getOctets();
		String digestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm().getObjectId()
				.getId();
		try {
			Signature verifier = Signature.getInstance(getDigestAlgorithm(digestAlgorithm,
					digestEncryptionAlgorithm));
			verifier.initVerify(signCert.getPublicKey());
			// 带签名属性时，签名是对签名属性做的，原文摘要在其messageDigest属性中
			ASN1Set signedAttributes = signerInfo.getAuthenticatedAttributes();
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
			// The file is read in 4096-byte chunks, so memory use does not grow with file size;
			// only the first bytesRead bytes of each read are valid.
			byte[] buffer = new byte[4096];
			int bytesRead = 0;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filePath);
				while ((bytesRead = fis.read(buffer)) != -1) {
					if (signedAttributes == null)
						verifier.update(buffer, 0, bytesRead);
					else
						digest.update(buffer, 0, bytesRead);
				}
			} catch (FileNotFoundException e1) {
				throw e1;
			} catch (IOException e) {
				throw e;
			} finally {
				// The stream is closed in finally on both success and failure; read errors
				// propagate to the caller as IOException.
				if (fis != null) {
					fis.close();
				}
			}
			// With signed attributes, the file contributes only through its digest, and the
			// verifier sees just the encoded attribute set, in the same order as the byte
			// overload.
			boolean digestMatched = true;
			if (signedAttributes != null) {
				digestMatched = isMessageDigest(signedAttributes, digest.digest());
				verifier.update(signedAttributes.getDEREncoded());
			}
			if (!digestMatched || !verifier.verify(encryptedDigest)) {
				SignatureVerifyException e = new SignatureVerifyException(new StringBuffer(
						"Signature verify failed, plaintext may be falsified. Signer is [")
						.append(signCert.getSubjectDNString()).append("]").toString());
				e.setSigner(signCert);
				throw e;
			}
			// 到这一步表示签名没有问题
			SignerAndEncryptedDigest signerAndEncryptedDigest = new SignerAndEncryptedDigest();
			signerAndEncryptedDigest.setSigner(signCert);
			signerAndEncryptedDigest.setEncryptedDigest(encryptedDigest);
			return signerAndEncryptedDigest;
		} catch (NoSuchAlgorithmException e) {
			throw new CryptoException(e);
		}
	}

	/**
	 * 签名属性中的messageDigest属性是否等于原文摘要
	 */
	private static boolean isMessageDigest(ASN1Set signedAttributes, byte[] digest) {
		// Returns false when the messageDigest attribute is absent, which the callers treat as a
		// failed verification.
		Attribute messageDigest = new AttributeTable(signedAttributes).get(pkcs_9_at_messageDigest);
		// Only the first value of the attribute is compared, byte for byte, with the computed
		// digest.
		return messageDigest != null && Arrays.equals(digest,
				ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets());
	}
}
