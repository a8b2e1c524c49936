/*
 * Holds the certificate data returned by a pickup operation as a plain bean on top of
 * OperationResult. It stores dates, issuer and subject DNs with their MD5 hash strings, serial
 * numbers, signed buffers in plain and P7 forms, and numbered Kmc request and response strings.
 * Each field has a getter and setter, and the five date fields each get a second setter taking a
 * String, converted by DateUtils.parseDateLongFormat. A caller can therefore fill the bean from
 * text or from Date values, and the last setter called for a field wins.
 */
package com.obrenor.raapi.result;

import com.obrenor.util.DateUtils;

/**
 * Adds only storage; nothing here checks that certNotBefore precedes certNotAfter or that any
 * field is set before it is read, so unset fields read back as null.
 */
public class PickupResult extends OperationResult {

	/**
	 * Date fields keep the same object handed to the Date setters, and the getters return that
	 * object itself, so changing a returned Date changes this result.
	 */
	private java.util.Date certApproveDate;

	private String certIssuerDN;

	/**
	 * No hashing happens in this class; the hash text arrives ready-made through the setter.
	 */
	private String certIssuerHashMD5;

	/**
	 * Three Rep and three Req slots are set and read independently of each other.
	 */
	private String certKmcRep1;

	private String certKmcRep2;

	private String certKmcRep3;

	private String certKmcReq1;

	private String certKmcReq2;

	private String certKmcReq3;

	private java.util.Date certNotAfter;

	private java.util.Date certNotBefore;

	private java.util.Date certReqDate;

	private String certSerialNumber;

	/**
	 * Kmc variants are separate fields beside the plain serial number and sign buffers; setting
	 * one never touches its counterpart.
	 */
	private String certSerialNumberKmc;

	private String certSignBuf;

	private String certSignBufKmc;

	/**
	 * No conversion links the P7 buffers to certSignBuf; each holds exactly what its setter
	 * received.
	 */
	private String certSignBufP7;

	private String certSignBufP7Kmc;

	private java.util.Date certSignDate;

	private String certSubjectDN;

	private String certSubjectHashMD5;

	public java.util.Date getCertApproveDate() {
		return certApproveDate;
	}

	public String getCertIssuerDN() {
		return certIssuerDN;
	}

	public String getCertIssuerHashMD5() {
		return certIssuerHashMD5;
	}

	public String getCertKmcRep1() {
		return certKmcRep1;
	}

	public String getCertKmcRep2() {
		return certKmcRep2;
	}

	public String getCertKmcRep3() {
		return certKmcRep3;
	}

	public String getCertKmcReq1() {
		return certKmcReq1;
	}

	public String getCertKmcReq2() {
		return certKmcReq2;
	}

	public String getCertKmcReq3() {
		return certKmcReq3;
	}

	public java.util.Date getCertNotAfter() {
		return certNotAfter;
	}

	public java.util.Date getCertNotBefore() {
		return certNotBefore;
	}

	public java.util.Date getCertReqDate() {
		return certReqDate;
	}

	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	public String getCertSerialNumberKmc() {
		return certSerialNumberKmc;
	}

	public String getCertSignBuf() {
		return certSignBuf;
	}

	public String getCertSignBufKmc() {
		return certSignBufKmc;
	}

	public String getCertSignBufP7() {
		return certSignBufP7;
	}

	public String getCertSignBufP7Kmc() {
		return certSignBufP7Kmc;
	}

	public java.util.Date getCertSignDate() {
		return certSignDate;
	}

	public String getCertSubjectDN() {
		return certSubjectDN;
	}

	public String getCertSubjectHashMD5() {
		return certSubjectHashMD5;
	}

	public void setCertApproveDate(java.util.Date certApproveDate) {
		this.certApproveDate = certApproveDate;
	}

	/**
	 * The stored value comes entirely from DateUtils.parseDateLongFormat, so the accepted text
	 * layout and what happens on null or malformed input are decided there.
	 */
	public void setCertApproveDate(String certApproveDate) {
		this.certApproveDate = DateUtils.parseDateLongFormat(certApproveDate);
	}

	public void setCertIssuerDN(String certIssuerDN) {
		this.certIssuerDN = certIssuerDN;
	}

	public void setCertIssuerHashMD5(String certIssuerHashMD5) {
		this.certIssuerHashMD5 = certIssuerHashMD5;
	}

	public void setCertKmcRep1(String certKmcRep1) {
		this.certKmcRep1 = certKmcRep1;
	}

	public void setCertKmcRep2(String certKmcRep2) {
		this.certKmcRep2 = certKmcRep2;
	}

	public void setCertKmcRep3(String certKmcRep3) {
		this.certKmcRep3 = certKmcRep3;
	}

	public void setCertKmcReq1(String certKmcReq1) {
		this.certKmcReq1 = certKmcReq1;
	}

	public void setCertKmcReq2(String certKmcReq2) {
		this.certKmcReq2 = certKmcReq2;
	}

	public void setCertKmcReq3(String certKmcReq3) {
		this.certKmcReq3 = certKmcReq3;
	}

	public void setCertNotAfter(java.util.Date certNotAfter) {
		this.certNotAfter = certNotAfter;
	}

	/**
	 * Uses the same parser as the other String date setters, so all five date fields accept one
	 * text format.
	 */
	public void setCertNotAfter(String certNotAfter) {
		this.certNotAfter = DateUtils.parseDateLongFormat(certNotAfter);
	}

	public void setCertNotBefore(java.util.Date certNotBefore) {
		this.certNotBefore = certNotBefore;
	}

	public void setCertNotBefore(String certNotBefore) {
		this.certNotBefore = DateUtils.parseDateLongFormat(certNotBefore);
	}

	public void setCertReqDate(java.util.Date certReqDate) {
		this.certReqDate = certReqDate;
	}

	public void setCertReqDate(String certReqDate) {
		this.certReqDate = DateUtils.parseDateLongFormat(certReqDate);
	}

	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	public void setCertSerialNumberKmc(String certSerialNumberKmc) {
		this.certSerialNumberKmc = certSerialNumberKmc;
	}

	public void setCertSignBuf(String certSignBuf) {
		this.certSignBuf = certSignBuf;
	}

	public void setCertSignBufKmc(String certSignBufKmc) {
		this.certSignBufKmc = certSignBufKmc;
	}

	public void setCertSignBufP7(String certSignBufP7) {
		this.certSignBufP7 = certSignBufP7;
	}

	public void setCertSignBufP7Kmc(String certSignBufP7Kmc) {
		this.certSignBufP7Kmc = certSignBufP7Kmc;
	}

	public void setCertSignDate(java.util.Date certSignDate) {
		this.certSignDate = certSignDate;
	}

	/**
	 * Like the other String overloads, this replaces any Date set earlier through the Date
	 * overload.
	 */
	public void setCertSignDate(String certSignDate) {
		this.certSignDate = DateUtils.parseDateLongFormat(certSignDate);
	}

	public void setCertSubjectDN(String certSubjectDN) {
		this.certSubjectDN = certSubjectDN;
	}

	public void setCertSubjectHashMD5(String certSubjectHashMD5) {
		this.certSubjectHashMD5 = certSubjectHashMD5;
	}
}
