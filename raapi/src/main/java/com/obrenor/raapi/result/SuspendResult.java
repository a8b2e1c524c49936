/*
 * Holds the serial and the suspension date from a suspension reply, the date parsed from text in
 * its setter.
 */
package com.obrenor.raapi.result;

import com.obrenor.util.DateUtils;

/**
 * The certificate data returned by a suspension.
 */
public class SuspendResult extends OperationResult {

	private String certSerialNumber;

	private java.util.Date certSuspendDate;

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public java.util.Date getCertSuspendDate() {
		return certSuspendDate;
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	/**
	 * Uses the same text-to-Date parsing as the other result date setters.
	 */
	public void setCertSuspendDate(String certSuspendDate) {
		this.certSuspendDate = DateUtils.parseDateLongFormat(certSuspendDate);
	}
}
