/*
 * Carries the renewal fields as plain strings for RaCertManager.renewCert, with no validation and
 * no link between fields.
 */
package com.obrenor.raapi.info;

/**
 * The fields of a certificate renewal.
 */
public class RenewInfo {

	private String certReqBuf;

	private String certReqChallenge;

	/**
	 * Kept alongside certReqChallenge so that both the old and the new challenge can be sent;
	 * nothing here compares them.
	 */
	private String certReqChallengeOld;

	private String certReqComment;

	private String certReqOverrideValidity;

	/**
	 * Independent of origCertSerialNumber; the class does not check that they describe the same
	 * certificate.
	 */
	private String origCert;

	private String origCertSerialNumber;

	private String passcode;

	private String pkcsInformation;

	private String renewMode;

	public String getCertReqBuf() {
		return certReqBuf;
	}

	public String getCertReqChallenge() {
		return certReqChallenge;
	}

	public String getCertReqChallengeOld() {
		return certReqChallengeOld;
	}

	public String getCertReqComment() {
		return certReqComment;
	}

	public String getCertReqOverrideValidity() {
		return certReqOverrideValidity;
	}

	public String getOrigCert() {
		return origCert;
	}

	public String getOrigCertSerialNumber() {
		return origCertSerialNumber;
	}

	public String getPasscode() {
		return passcode;
	}

	public String getPkcsInformation() {
		return pkcsInformation;
	}

	public String getRenewMode() {
		return renewMode;
	}

	/**
	 * Every setter stores the reference as given; passing null clears the field.
	 */
	public void setCertReqBuf(String certReqBuf) {
		this.certReqBuf = certReqBuf;
	}

	public void setCertReqChallenge(String certReqChallenge) {
		this.certReqChallenge = certReqChallenge;
	}

	public void setCertReqChallengeOld(String certReqChallengeOld) {
		this.certReqChallengeOld = certReqChallengeOld;
	}

	public void setCertReqComment(String certReqComment) {
		this.certReqComment = certReqComment;
	}

	public void setCertReqOverrideValidity(String certReqOverrideValidity) {
		this.certReqOverrideValidity = certReqOverrideValidity;
	}

	public void setOrigCert(String origCert) {
		this.origCert = origCert;
	}

	public void setOrigCertSerialNumber(String origCertSerialNumber) {
		this.origCertSerialNumber = origCertSerialNumber;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public void setPkcsInformation(String pkcsInformation) {
		this.pkcsInformation = pkcsInformation;
	}

	public void setRenewMode(String renewMode) {
		this.renewMode = renewMode;
	}
}
