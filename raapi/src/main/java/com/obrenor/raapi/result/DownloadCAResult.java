/*
 * Holds what a CA download gave back: the CA certificate in two encodings, its names, hashes and
 * serial, and its validity dates. The text fields are kept as given. The two dates are parsed from
 * text in their setters. So setters for the dates take a String, while the matching getters return
 * a java.util.Date.
 */
package com.obrenor.raapi.result;

import com.obrenor.util.DateUtils;

/**
 * The CA certificate and its fields, as a CA download returns them.
 */
public class DownloadCAResult extends OperationResult {

	/**
	 * In the test this decodes as base64 DER through CertificateFactory into an X509Certificate.
	 */
	private String cACertBuf;

	/**
	 * In the test this is base64 CMS SignedData, and its first certificate equals the one in
	 * cACertBuf.
	 */
	private String cACertBufP7;

	private String cAIssuerDN;

	private String cAIssuerHashMD5;

	private String cAName;

	private java.util.Date cANotAfter;

	private java.util.Date cANotBefore;

	private String cAOrganization;

	private String cAOrgUnit;

	/**
	 * Hex text. The test compares new BigInteger(getCASerialNumber(), 16) with the certificate's
	 * serial, so no prefix or separators are expected.
	 */
	private String cASerialNumber;

	private String cASubjectHashMD5;

	private String cASubjectHashSHA1;

	public String getCACertBuf() {
		return cACertBuf;
	}

	public String getCACertBufP7() {
		return cACertBufP7;
	}

	public String getCAIssuerDN() {
		return cAIssuerDN;
	}

	public String getCAIssuerHashMD5() {
		return cAIssuerHashMD5;
	}

	public String getCAName() {
		return cAName;
	}

	/**
	 * Returns the stored Date itself, so a caller that changes it also changes this result.
	 */
	public java.util.Date getCANotAfter() {
		return cANotAfter;
	}

	public java.util.Date getCANotBefore() {
		return cANotBefore;
	}

	public String getCAOrganization() {
		return cAOrganization;
	}

	public String getCAOrgUnit() {
		return cAOrgUnit;
	}

	public String getCASerialNumber() {
		return cASerialNumber;
	}

	public String getCASubjectHashMD5() {
		return cASubjectHashMD5;
	}

	public String getCASubjectHashSHA1() {
		return cASubjectHashSHA1;
	}

	public void setCACertBuf(String cACertBuf) {
		this.cACertBuf = cACertBuf;
	}

	public void setCACertBufP7(String cACertBufP7) {
		this.cACertBufP7 = cACertBufP7;
	}

	public void setCAIssuerDN(String cAIssuerDN) {
		this.cAIssuerDN = cAIssuerDN;
	}

	public void setCAIssuerHashMD5(String cAIssuerHashMD5) {
		this.cAIssuerHashMD5 = cAIssuerHashMD5;
	}

	public void setCAName(String cAName) {
		this.cAName = cAName;
	}

	/**
	 * Text such as "2031-01-01 00:00:00" goes through DateUtils.parseDateLongFormat. Whatever that
	 * method gives for bad or null text is what gets stored.
	 */
	public void setCANotAfter(String cANotAfter) {
		this.cANotAfter = DateUtils.parseDateLongFormat(cANotAfter);
	}

	public void setCANotBefore(String cANotBefore) {
		this.cANotBefore = DateUtils.parseDateLongFormat(cANotBefore);
	}

	public void setCAOrganization(String cAOrganization) {
		this.cAOrganization = cAOrganization;
	}

	public void setCAOrgUnit(String cAOrgUnit) {
		this.cAOrgUnit = cAOrgUnit;
	}

	public void setCASerialNumber(String cASerialNumber) {
		this.cASerialNumber = cASerialNumber;
	}

	public void setCASubjectHashMD5(String cASubjectHashMD5) {
		this.cASubjectHashMD5 = cASubjectHashMD5;
	}

	public void setCASubjectHashSHA1(String cASubjectHashSHA1) {
		this.cASubjectHashSHA1 = cASubjectHashSHA1;
	}
}
