/*
 * Stores an RA user and the request fields of an enrolment as plain strings, each with its own
 * getter and setter. CertInfo extends this class and parses certNotBefore and certNotAfter into
 * dates, so those two strings feed its date getters. The two id fields are written through setters
 * whose names do not match their getters, so JavaBeans introspection does not pair them.
 */
package com.obrenor.raapi.info;

/**
 * A user as the RA registers it, with the request fields of an enrolment. Ids are kept as
 * the strings the RA sends; an unset field is null and is left out of a request.
 */
public class UserInfo {

	/**
	 * Read by getAccountIdString and written by setAccountStrId.
	 */
	private String accountId;

	private String certKmcReq2;

	/**
	 * Raw string; CertInfo.getCertNotAfterDate parses it on each call.
	 */
	private String certNotAfter;

	/**
	 * Raw string; CertInfo.getCertNotBeforeDate parses it on each call.
	 */
	private String certNotBefore;

	/**
	 * Named certReqBuffer here but certReqBuf in RenewInfo; the two classes share no field.
	 */
	private String certReqBuffer;

	/**
	 * A separate value from RenewInfo's challenges; renewCert(UserInfo, RenewInfo, String)
	 * receives both objects.
	 */
	private String certReqChallenge;

	private String certReqComment;

	private String certReqOverrideValidity;

	/**
	 * Free string with no fixed set of values enforced here.
	 */
	private String certStatus;

	private String keyMode;

	/**
	 * passcode and passcodeEx are independent; neither is derived from the other.
	 */
	private String passcode;

	private String passcodeEx;

	/**
	 * The ten additional fields are separate properties in string sort order, which is why 10
	 * comes after 1; there is no indexed access.
	 */
	private String userAdditionalField1;

	private String userAdditionalField10;

	private String userAdditionalField2;

	private String userAdditionalField3;

	private String userAdditionalField4;

	private String userAdditionalField5;

	private String userAdditionalField6;

	private String userAdditionalField7;

	private String userAdditionalField8;

	private String userAdditionalField9;

	private String userCountry;

	private String userDescription;

	private String userDns;

	private String userEmail;

	/**
	 * Read by getUserIdString and written by setUserStrId.
	 */
	private String userId;

	/**
	 * Independent of userId; nothing here relates the two.
	 */
	private String userIdRandom;

	private String userIp;

	private String userLocality;

	private String userName;

	private String userOrganization;

	private String userOrgUnit;

	private String userSerialNumber;

	private String userState;

	private String userStreet;

	private String userSurName;

	private String userTitle;

	/**
	 * With setAccountStrId this forms no single bean property, so mappers that pair getX with setX
	 * will not fill accountId.
	 */
	public String getAccountIdString() {
		return accountId;
	}

	public String getCertKmcReq2() {
		return certKmcReq2;
	}

	public String getCertNotAfter() {
		return certNotAfter;
	}

	public String getCertNotBefore() {
		return certNotBefore;
	}

	public String getCertReqBuffer() {
		return certReqBuffer;
	}

	public String getCertReqChallenge() {
		return certReqChallenge;
	}

	public String getCertReqComment() {
		return certReqComment;
	}

	public String getCertReqOverrideValidity() {
		return certReqOverrideValidity;
	}

	public String getCertStatus() {
		return certStatus;
	}

	public String getKeyMode() {
		return keyMode;
	}

	public String getPasscode() {
		return passcode;
	}

	public String getPasscodeEx() {
		return passcodeEx;
	}

	public String getUserAdditionalField1() {
		return userAdditionalField1;
	}

	public String getUserAdditionalField10() {
		return userAdditionalField10;
	}

	public String getUserAdditionalField2() {
		return userAdditionalField2;
	}

	public String getUserAdditionalField3() {
		return userAdditionalField3;
	}

	public String getUserAdditionalField4() {
		return userAdditionalField4;
	}

	public String getUserAdditionalField5() {
		return userAdditionalField5;
	}

	public String getUserAdditionalField6() {
		return userAdditionalField6;
	}

	public String getUserAdditionalField7() {
		return userAdditionalField7;
	}

	public String getUserAdditionalField8() {
		return userAdditionalField8;
	}

	public String getUserAdditionalField9() {
		return userAdditionalField9;
	}

	public String getUserCountry() {
		return userCountry;
	}

	public String getUserDescription() {
		return userDescription;
	}

	public String getUserDns() {
		return userDns;
	}

	public String getUserEmail() {
		return userEmail;
	}

	public String getUserIdRandom() {
		return userIdRandom;
	}

	/**
	 * With setUserStrId this forms no single bean property named userId.
	 */
	public String getUserIdString() {
		return userId;
	}

	public String getUserIp() {
		return userIp;
	}

	public String getUserLocality() {
		return userLocality;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserOrganization() {
		return userOrganization;
	}

	public String getUserOrgUnit() {
		return userOrgUnit;
	}

	public String getUserSerialNumber() {
		return userSerialNumber;
	}

	public String getUserState() {
		return userState;
	}

	public String getUserStreet() {
		return userStreet;
	}

	public String getUserSurName() {
		return userSurName;
	}

	public String getUserTitle() {
		return userTitle;
	}

	/**
	 * Setter for accountId; its getter is getAccountIdString.
	 */
	public void setAccountStrId(String accountId) {
		this.accountId = accountId;
	}

	public void setCertKmcReq2(String certKmcReq2) {
		this.certKmcReq2 = certKmcReq2;
	}

	/**
	 * The new value is what CertInfo's date getter parses on its next call.
	 */
	public void setCertNotAfter(String certNotAfter) {
		this.certNotAfter = certNotAfter;
	}

	public void setCertNotBefore(String certNotBefore) {
		this.certNotBefore = certNotBefore;
	}

	/**
	 * Like every setter here, it stores the reference with no trimming or checks; passing null
	 * clears the field.
	 */
	public void setCertReqBuffer(String certReqBuffer) {
		this.certReqBuffer = certReqBuffer;
	}

	public void setCertReqChallenge(String certReqChallenge) {
		this.certReqChallenge = certReqChallenge;
	}

	public void setCertReqComment(String certReqComment) {
		this.certReqComment = certReqComment;
	}

	public void setCertReqOverrideValidity(String certReqOverrideValidity) {
		this.certReqOverrideValidity = certReqOverrideValidity;
	}

	public void setCertStatus(String certStatus) {
		this.certStatus = certStatus;
	}

	public void setKeyMode(String keyMode) {
		this.keyMode = keyMode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public void setPasscodeEx(String passcodeEx) {
		this.passcodeEx = passcodeEx;
	}

	public void setUserAdditionalField1(String userAdditionalField1) {
		this.userAdditionalField1 = userAdditionalField1;
	}

	public void setUserAdditionalField10(String userAdditionalField10) {
		this.userAdditionalField10 = userAdditionalField10;
	}

	public void setUserAdditionalField2(String userAdditionalField2) {
		this.userAdditionalField2 = userAdditionalField2;
	}

	public void setUserAdditionalField3(String userAdditionalField3) {
		this.userAdditionalField3 = userAdditionalField3;
	}

	public void setUserAdditionalField4(String userAdditionalField4) {
		this.userAdditionalField4 = userAdditionalField4;
	}

	public void setUserAdditionalField5(String userAdditionalField5) {
		this.userAdditionalField5 = userAdditionalField5;
	}

	public void setUserAdditionalField6(String userAdditionalField6) {
		this.userAdditionalField6 = userAdditionalField6;
	}

	public void setUserAdditionalField7(String userAdditionalField7) {
		this.userAdditionalField7 = userAdditionalField7;
	}

	public void setUserAdditionalField8(String userAdditionalField8) {
		this.userAdditionalField8 = userAdditionalField8;
	}

	public void setUserAdditionalField9(String userAdditionalField9) {
		this.userAdditionalField9 = userAdditionalField9;
	}

	public void setUserCountry(String userCountry) {
		this.userCountry = userCountry;
	}

	public void setUserDescription(String userDescription) {
		this.userDescription = userDescription;
	}

	public void setUserDns(String userDns) {
		this.userDns = userDns;
	}

	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}

	public void setUserIdRandom(String userIdRandom) {
		this.userIdRandom = userIdRandom;
	}

	public void setUserIp(String userIp) {
		this.userIp = userIp;
	}

	public void setUserLocality(String userLocality) {
		this.userLocality = userLocality;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserOrganization(String userOrganization) {
		this.userOrganization = userOrganization;
	}

	public void setUserOrgUnit(String userOrgUnit) {
		this.userOrgUnit = userOrgUnit;
	}

	public void setUserSerialNumber(String userSerialNumber) {
		this.userSerialNumber = userSerialNumber;
	}

	public void setUserState(String userState) {
		this.userState = userState;
	}

	public void setUserStreet(String userStreet) {
		this.userStreet = userStreet;
	}

	/**
	 * Setter for userId; its getter is getUserIdString.
	 */
	public void setUserStrId(String userId) {
		this.userId = userId;
	}

	public void setUserSurName(String userSurName) {
		this.userSurName = userSurName;
	}

	public void setUserTitle(String userTitle) {
		this.userTitle = userTitle;
	}
}
