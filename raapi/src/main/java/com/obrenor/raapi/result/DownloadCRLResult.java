/*
 * Holds what a CRL download gave back: the CRL itself, the issuing CA's name and serial, the CRL's
 * version and the two update dates. The update dates arrive as text and are parsed into Date in
 * their setters.
 */
package com.obrenor.raapi.result;

import com.obrenor.util.DateUtils;

/**
 * The CRL and its fields, as a CRL download returns them.
 */
public class DownloadCRLResult extends OperationResult {

	private String cAName;

	private String cASerialNumber;

	/**
	 * In the test this is read with X509CRL.getInstance and verified with the CA key.
	 */
	private String cRLBuf;

	private java.util.Date cRLLastUpdate;

	private java.util.Date cRLNextUpdate;

	private String cRLVersion;

	private String revokeIDEnd;

	public String getCAName() {
		return cAName;
	}

	public String getCASerialNumber() {
		return cASerialNumber;
	}

	public String getCRLBuf() {
		return cRLBuf;
	}

	public java.util.Date getCRLLastUpdate() {
		return cRLLastUpdate;
	}

	public java.util.Date getCRLNextUpdate() {
		return cRLNextUpdate;
	}

	public String getCRLVersion() {
		return cRLVersion;
	}

	public String getRevokeIDEnd() {
		return revokeIDEnd;
	}

	public void setCAName(String cAName) {
		this.cAName = cAName;
	}

	public void setCASerialNumber(String cASerialNumber) {
		this.cASerialNumber = cASerialNumber;
	}

	public void setCRLBuf(String cRLBuf) {
		this.cRLBuf = cRLBuf;
	}

	/**
	 * Parsed by DateUtils.parseDateLongFormat, like every date setter in these result classes.
	 */
	public void setCRLLastUpdate(String cRLLastUpdate) {
		this.cRLLastUpdate = DateUtils.parseDateLongFormat(cRLLastUpdate);
	}

	public void setCRLNextUpdate(String cRLNextUpdate) {
		this.cRLNextUpdate = DateUtils.parseDateLongFormat(cRLNextUpdate);
	}

	public void setCRLVersion(String cRLVersion) {
		this.cRLVersion = cRLVersion;
	}

	public void setRevokeIDEnd(String revokeIDEnd) {
		this.revokeIDEnd = revokeIDEnd;
	}
}
