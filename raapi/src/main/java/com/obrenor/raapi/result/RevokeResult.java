/*
 * Holds what a revocation gave back: the serial, the reason text and the revocation date, the date
 * parsed from text in its setter.
 */
package com.obrenor.raapi.result;

import com.obrenor.util.DateUtils;

/**
 * The certificate data returned by a revocation.
 */
public class RevokeResult extends OperationResult {

	private java.util.Date certRevokeDate;

	/**
	 * Free text. In the test the two-argument revokeCert yields "Key compromise".
	 */
	private String certRevokeReason;

	private String certSerialNumber;

	public java.util.Date getCertRevokeDate() {
		return certRevokeDate;
	}

	public String getCertRevokeReason() {
		return certRevokeReason;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	/**
	 * Parsed with DateUtils.parseDateLongFormat, so the getter returns a Date.
	 */
	public void setCertRevokeDate(String certRevokeDate) {
		this.certRevokeDate = DateUtils.parseDateLongFormat(certRevokeDate);
	}

	public void setCertRevokeReason(String certRevokeReason) {
		this.certRevokeReason = certRevokeReason;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}
}
