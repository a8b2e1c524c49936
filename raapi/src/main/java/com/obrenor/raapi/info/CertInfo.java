/*
 * Holds an RA certificate record as strings, on top of UserInfo's user fields, so one object
 * carries both. Every value is stored and returned unchanged. Only the two validity dates are
 * parsed, and they are read from the certNotBefore and certNotAfter strings inherited from
 * UserInfo. Three id fields are written through setters whose names do not match their getters, so
 * JavaBeans introspection sees them as separate read-only and write-only properties.
 */
package com.obrenor.raapi.info;

import com.obrenor.util.DateUtils;

/**
 * A certificate record of the RA: the user fields of UserInfo and the certificate fields.
 */
public class CertInfo extends UserInfo {

	private String certApproveAdmin1;

	private String certApproveAdmin2;

	/**
	 * This and the other date fields of this class stay raw strings; no Date form is offered for
	 * them.
	 */
	private String certApproveDate;

	private String certDeliverMode;

	/**
	 * Read by getCertIdString and written by setCertStrId; this class has no getCertId or
	 * setCertId.
	 */
	private String certId;

	private String certIdRandom;

	private String certIssuerDN;

	private String certIssuerHashMd5;

	private String certPin;

	private String certRejectDate;

	private String certRenewalDate;

	/**
	 * Read by getCertRenewalNextIdString and written by setCertRenewalNextId.
	 */
	private String certRenewalNextId;

	/**
	 * Read by getCertRenewalPrevIdString and written by setCertRenewalPrevStrId.
	 */
	private String certRenewalPrevId;

	private String certRenewEmailDeliver;

	private String certReqBufType;

	private String certReqDate;

	private String certReqNonce;

	private String certReqPublicKey;

	private String certReqPublicKeyHashMd5;

	private String certReqTransid;

	private String certRevokeDate;

	private String certRevokeReason;

	/**
	 * Kept as a string, as RaCertManager's revoke, suspend and query calls take serial numbers.
	 */
	private String certSerialNumber;

	/**
	 * Independent of certSerialNumber; nothing here keeps the two in step.
	 */
	private String certSerialNumberKmc;

	private String certSignBuf;

	/**
	 * Independent of certSignBuf; the two are set and read separately.
	 */
	private String certSignBufP7;

	private String certSignDate;

	private String certSubjectDN;

	private String certSubjectHashMd5;

	private String certSuspendDate;

	private String certType;

	public String getCertApproveAdmin1() {
		return certApproveAdmin1;
	}

	public String getCertApproveAdmin2() {
		return certApproveAdmin2;
	}

	public String getCertApproveDate() {
		return certApproveDate;
	}

	public String getCertDeliverMode() {
		return certDeliverMode;
	}

	public String getCertIdRandom() {
		return certIdRandom;
	}

	/**
	 * Together with setCertStrId this does not form one bean property, so mappers that pair getX
	 * with setX will not fill certId.
	 */
	public String getCertIdString() {
		return certId;
	}

	public String getCertIssuerDN() {
		return certIssuerDN;
	}

	public String getCertIssuerHashMd5() {
		return certIssuerHashMd5;
	}

	public String getCertPin() {
		return certPin;
	}

	public String getCertRejectDate() {
		return certRejectDate;
	}

	public String getCertRenewalDate() {
		return certRenewalDate;
	}

	public String getCertRenewalNextIdString() {
		return certRenewalNextId;
	}

	public String getCertRenewalPrevIdString() {
		return certRenewalPrevId;
	}

	public String getCertRenewEmailDeliver() {
		return certRenewEmailDeliver;
	}

	public String getCertReqBufType() {
		return certReqBufType;
	}

	public String getCertReqDate() {
		return certReqDate;
	}

	public String getCertReqNonce() {
		return certReqNonce;
	}

	public String getCertReqPublicKey() {
		return certReqPublicKey;
	}

	public String getCertReqPublicKeyHashMd5() {
		return certReqPublicKeyHashMd5;
	}

	public String getCertReqTransid() {
		return certReqTransid;
	}

	public String getCertRevokeDate() {
		return certRevokeDate;
	}

	public String getCertRevokeReason() {
		return certRevokeReason;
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

	public String getCertSignBufP7() {
		return certSignBufP7;
	}

	public String getCertSignDate() {
		return certSignDate;
	}

	public String getCertSubjectDN() {
		return certSubjectDN;
	}

	public String getCertSubjectHashMd5() {
		return certSubjectHashMd5;
	}

	public String getCertSuspendDate() {
		return certSuspendDate;
	}

	public String getCertType() {
		return certType;
	}

	/**
	 * The dates are kept as the RA's strings; these parse them with DateUtils and give null for
	 * a missing or unparsable date.
	 */
	public java.util.Date getCertNotBeforeDate() {
		// Parsing happens on every call through the inherited getter, so a later setCertNotBefore
		// is reflected at once.
		return DateUtils.parseDateLongFormat(getCertNotBefore());
	}

	/**
	 * Same pattern for the end date, read from the inherited certNotAfter string.
	 */
	public java.util.Date getCertNotAfterDate() {
		return DateUtils.parseDateLongFormat(getCertNotAfter());
	}

	/**
	 * Like every setter here, it stores the reference as given with no check; passing null clears
	 * the field.
	 */
	public void setCertApproveAdmin1(String certApproveAdmin1) {
		this.certApproveAdmin1 = certApproveAdmin1;
	}

	public void setCertApproveAdmin2(String certApproveAdmin2) {
		this.certApproveAdmin2 = certApproveAdmin2;
	}

	public void setCertApproveDate(String certApproveDate) {
		this.certApproveDate = certApproveDate;
	}

	public void setCertDeliverMode(String certDeliverMode) {
		this.certDeliverMode = certDeliverMode;
	}

	public void setCertIdRandom(String certIdRandom) {
		this.certIdRandom = certIdRandom;
	}

	public void setCertIssuerDN(String certIssuerDN) {
		this.certIssuerDN = certIssuerDN;
	}

	public void setCertIssuerHashMd5(String certIssuerHashMd5) {
		this.certIssuerHashMd5 = certIssuerHashMd5;
	}

	public void setCertPin(String certPin) {
		this.certPin = certPin;
	}

	public void setCertRejectDate(String certRejectDate) {
		this.certRejectDate = certRejectDate;
	}

	public void setCertRenewalDate(String certRenewalDate) {
		this.certRenewalDate = certRenewalDate;
	}

	/**
	 * Setter for certRenewalNextId; its getter is getCertRenewalNextIdString.
	 */
	public void setCertRenewalNextId(String certRenewalNextId) {
		this.certRenewalNextId = certRenewalNextId;
	}

	/**
	 * Setter for certRenewalPrevId; its getter is getCertRenewalPrevIdString.
	 */
	public void setCertRenewalPrevStrId(String certRenewalPrevId) {
		this.certRenewalPrevId = certRenewalPrevId;
	}

	public void setCertRenewEmailDeliver(String certRenewEmailDeliver) {
		this.certRenewEmailDeliver = certRenewEmailDeliver;
	}

	public void setCertReqBufType(String certReqBufType) {
		this.certReqBufType = certReqBufType;
	}

	public void setCertReqDate(String certReqDate) {
		this.certReqDate = certReqDate;
	}

	public void setCertReqNonce(String certReqNonce) {
		this.certReqNonce = certReqNonce;
	}

	public void setCertReqPublicKey(String certReqPublicKey) {
		this.certReqPublicKey = certReqPublicKey;
	}

	public void setCertReqPublicKeyHashMd5(String certReqPublicKeyHashMd5) {
		this.certReqPublicKeyHashMd5 = certReqPublicKeyHashMd5;
	}

	public void setCertReqTransid(String certReqTransid) {
		this.certReqTransid = certReqTransid;
	}

	public void setCertRevokeDate(String certRevokeDate) {
		this.certRevokeDate = certRevokeDate;
	}

	public void setCertRevokeReason(String certRevokeReason) {
		this.certRevokeReason = certRevokeReason;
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

	public void setCertSignBufP7(String certSignBufP7) {
		this.certSignBufP7 = certSignBufP7;
	}

	public void setCertSignDate(String certSignDate) {
		this.certSignDate = certSignDate;
	}

	/**
	 * Setter for certId; its getter is getCertIdString.
	 */
	public void setCertStrId(String certId) {
		this.certId = certId;
	}

	public void setCertSubjectDN(String certSubjectDN) {
		this.certSubjectDN = certSubjectDN;
	}

	public void setCertSubjectHashMd5(String certSubjectHashMd5) {
		this.certSubjectHashMd5 = certSubjectHashMd5;
	}

	public void setCertSuspendDate(String certSuspendDate) {
		this.certSuspendDate = certSuspendDate;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}
}
