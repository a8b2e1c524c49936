/*
 * Wraps a pool of registration-authority service URLs and turns each certificate operation
 * (enroll, pickup, renew, revoke, suspend, resume, query, CA and CRL download) into a flat
 * Properties request sent over one RaConnection. Each public operation first checks the account
 * hash and its own required fields, returning an "A002" result with a message instead of
 * contacting a server when one is missing. It then fills an input Properties, obtains a connection
 * from getRaConnection, calls request, and copies keys from the output Properties into a typed
 * result object. The account hash, timeout and service list are shared instance state, so they
 * must be configured before any operation is called. An IOException during the exchange becomes
 * return code 1, and a connection that was obtained is always closed in the finally block.
 */
package com.obrenor.raapi.implement;

import com.obrenor.raapi.RaCertManager;
import com.obrenor.raapi.RaConnection;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.PipeInteger;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.EnrollResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RenewResult;
import com.obrenor.raapi.result.RevokeResult;
import com.obrenor.raapi.result.SqlResult;
import com.obrenor.raapi.result.SuspendResult;
import com.obrenor.raapi.result.UnSuspendResult;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RA证书管理器接口实现。
 */
public class RaCertManagerImpl implements RaCertManager {
	private static Log log = LogFactory.getLog(RaCertManagerImpl.class);

	/**
	 * Seconds-style value sent as the TIMEOUT property on every request; the setter applies no
	 * range check, so zero or negative values are passed through unchanged.
	 */
	private int timeOut = 30;

	/**
	 * Account identifier sent as ACCOUNT_HASH; while it is null every public operation except the
	 * two-argument renewCert returns an A002 result without opening a connection.
	 */
	private String accountHash;

	/**
	 * Pool of service URLs that getRaConnection picks from at random; it is cloned per call, so
	 * failed entries are skipped for that call only and stay in the pool.
	 */
	private Vector availableIcaServices = new Vector();

	/**
	 * Set only by the two-argument setAccountHash; when this and accountOrgUnit are both null, the
	 * admin lookup filters by account hash instead of organization and unit.
	 */
	private String accountOrg;

	private String accountOrgUnit;

	/**
	 * 设置与ICA通信超时时间，默认为30。
	 * 
	 * @param timeOut
	 */
	public void setTimeOut(int timeOut) {
		// The new value only affects requests built after this call, because each operation reads
		// the field when it fills the TIMEOUT property.
		this.timeOut = timeOut;
	}

	/**
	 * 增加可用ICA服务地址。
	 * 
	 * @param raHost
	 *            证书颁发机构主机地址
	 * @param raPort
	 *            证书颁发机构数据传输端口
	 */
	public void addRaService(String raHost, int raPort) {
		availableIcaServices.add(new StringBuilder("ica://").append(raHost)
				.append(":").append(raPort).toString());
	}

	/**
	 * 增加可用ICA服务地址。
	 * 
	 * @param icaUrl
	 *            证书颁发机构访问地址
	 */
	public void addRaService(String icaUrl) {
		// The URL is stored as given, with no format check; an entry that RaFactory cannot connect
		// to is only discovered when getRaConnection tries it.
		availableIcaServices.add(icaUrl);
	}

	/**
	 * 获取业务类型唯一标识号。
	 * 
	 * @return 业务类型唯一标识号
	 */
	public String getAccountHash() {
		return accountHash;
	}

	/**
	 * 设置业务类型唯一标识号。
	 * 
	 * @param accountHash
	 *            业务类型唯一标识号
	 */
	public void setAccountHash(String accountHash) {
		this.accountHash = accountHash;
	}

	/**
	 * 设置业务类型唯一标识号。
	 * 
	 * @param organization
	 *            机构名
	 * @param organizationUnit
	 *            机构单位名称
	 */
	public void setAccountHash(String organization, String organizationUnit) {
		accountOrg = organization;
		accountOrgUnit = organizationUnit;
		// Hashes the concatenation of organization and unit and uppercases the result, so "Org"
		// and "Unit" hash "OrgUnit"; a null part is appended as the text "null", and the stored
		// organization and unit later steer the admin lookup.
		accountHash = CipherUtils.md5(
				new StringBuilder(String.valueOf(organization)).append(organizationUnit)
						.toString()).toUpperCase();
	}

	/**
	 * 获取可用ICA服务地址列表。
	 * 
	 * @return 可用ICA服务地址列表。
	 */
	public Vector getAvailableRaServices() {
		// Returns the live vector, not a copy, so entries a caller adds or removes change the pool
		// used by later connections.
		return availableIcaServices;
	}

	/**
	 * 设定可用ICA服务地址列表。
	 * 
	 * @param availableRaServices
	 *            可用ICA服务地址列表。
	 */
	public void setAvailableRaServices(Vector availableRaServices) {
		// Replaces the pool reference; the caller's vector is then shared with this object, and a
		// null argument would make getRaConnection fail on the clone call.
		this.availableIcaServices = availableRaServices;
	}

	/**
	 * 生成通信接口对象。
	 * 
	 * @return 通信接口对象
	 * @throws RaServiceUnavailable
	 */
	public RaConnection getRaConnection(int timeOut)
			throws RaServiceUnavailable {
		RaConnection raConn = null;

		// Works on a clone so that dropping unreachable URLs below does not shrink the shared pool
		// seen by other calls.
		Vector v = (Vector) availableIcaServices.clone();
		int range = v.size();
		Random random = new Random();
		while (v.size() > 0) {
			// 随机取可用地址
			int randIndex = Math.abs(random.nextInt() % range);
			String icaUrl = (String) v.elementAt(randIndex);
			try {
				// A null connection is treated like a failure: the loop falls through, drops this
				// URL and tries another.
				raConn = RaFactory.getConnection(icaUrl);
				if (raConn != null) {
					log.debug(new StringBuilder("连接[").append(icaUrl)
							.append("]成功").toString());
					return raConn;
				}
			} catch (UnknownHostException e) {
				log
						.warn(new StringBuilder("未知主机[").append(icaUrl)
								.append("]").toString());
			} catch (IOException e) {
				log.warn(new StringBuilder(String.valueOf(e.getMessage())).append(" [").append(
						icaUrl).append("]").toString());
			}
			// Removing the failed entry and shrinking range guarantees termination: each pass
			// either returns a connection or removes one candidate, so at most size attempts are
			// made.
			v.remove(randIndex);
			range = v.size();
		}
		// Reached when the pool was empty from the start or every URL failed; callers see this
		// exception rather than a result object.
		throw new RaServiceUnavailable("没有有效的RA服务");
	}

	/**
	 * Skips null and empty values, so optional fields are left out of the request entirely instead
	 * of being sent as empty strings.
	 */
	private void ifNotNullThenAdd(Properties properties, String name,
			String value) {
		if (value != null && !"".equals(value)) {
			properties.setProperty(name, value);
		}
	}

	/**
	 * Supplies a default only when no earlier step set the key; paired after ifNotNullThenAdd, it
	 * yields the caller's value or the default, for example KEYMODE null becomes "ENROLL".
	 */
	private void ifNotExistThenAdd(Properties properties, String name,
			String value) {
		if (properties.getProperty(name) == null) {
			properties.setProperty(name, value);
		}
	}

	/**
	 * Copies every non-empty user field into the request under the server's key names; keys left
	 * null are omitted, and callers set operation-specific keys after this so those fixed values
	 * are not overwritten.
	 */
	private void addUserInfoToProperties(UserInfo userInfo, Properties out) {
		ifNotNullThenAdd(out, "USER_ID", userInfo.getUserIdString());
		ifNotNullThenAdd(out, "ACCOUNT_ID", userInfo.getAccountIdString());
		ifNotNullThenAdd(out, "USER_ID_RANDOM", userInfo.getUserIdRandom());
		ifNotNullThenAdd(out, "USER_NAME", userInfo.getUserName());
		ifNotNullThenAdd(out, "USER_SURNAME", userInfo.getUserSurName());
		// The user serial number is normalized by CertUtils before sending, unlike the plain
		// string fields around it.
		ifNotNullThenAdd(out, "CERT_SERIALNUMBER", CertUtils
				.getICAValidSerialNumber(userInfo.getUserSerialNumber()));
		ifNotNullThenAdd(out, "USER_EMAIL", userInfo.getUserEmail());
		ifNotNullThenAdd(out, "USER_ORGANIZATION", userInfo
				.getUserOrganization());
		ifNotNullThenAdd(out, "USER_ORGUNIT", userInfo.getUserOrgUnit());
		ifNotNullThenAdd(out, "USER_COUNTRY", userInfo.getUserCountry());
		ifNotNullThenAdd(out, "USER_STATE", userInfo.getUserState());
		ifNotNullThenAdd(out, "USER_LOCALITY", userInfo.getUserLocality());
		ifNotNullThenAdd(out, "USER_STREET", userInfo.getUserStreet());
		ifNotNullThenAdd(out, "USER_DNS", userInfo.getUserDns());
		ifNotNullThenAdd(out, "USER_IP", userInfo.getUserIp());
		ifNotNullThenAdd(out, "USER_TITLE", userInfo.getUserTitle());
		ifNotNullThenAdd(out, "USER_DESCRIPTION", userInfo.getUserDescription());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD1", userInfo
				.getUserAdditionalField1());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD2", userInfo
				.getUserAdditionalField2());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD3", userInfo
				.getUserAdditionalField3());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD4", userInfo
				.getUserAdditionalField4());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD5", userInfo
				.getUserAdditionalField5());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD6", userInfo
				.getUserAdditionalField6());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD7", userInfo
				.getUserAdditionalField7());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD8", userInfo
				.getUserAdditionalField8());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD9", userInfo
				.getUserAdditionalField9());
		ifNotNullThenAdd(out, "USER_ADDTIONAL_FIELD10", userInfo
				.getUserAdditionalField10());
		ifNotNullThenAdd(out, "CERT_STATUS", userInfo.getCertStatus());
		ifNotNullThenAdd(out, "CERT_NOTBEFORE", userInfo.getCertNotBefore());
		ifNotNullThenAdd(out, "CERT_NOTAFTER", userInfo.getCertNotAfter());
		ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY", userInfo
				.getCertReqOverrideValidity());
		ifNotNullThenAdd(out, "CERT_REQ_BUF", userInfo.getCertReqBuffer());
		ifNotNullThenAdd(out, "CERT_REQ_CHALLENGE", userInfo
				.getCertReqChallenge());
		ifNotNullThenAdd(out, "CERT_REQ_COMMENT", userInfo.getCertReqComment());
		ifNotNullThenAdd(out, "CERT_KMC_REQ2", userInfo.getCertKmcReq2());
	}

	/**
	 * Mirrors getCertInfo in the reverse direction for certificate fields; here CERT_SERIALNUMBER
	 * is copied as given, without the CertUtils normalization that the user-info path applies.
	 */
	public void addCertInfoToProperties(CertInfo userInfo, Properties out) {
		ifNotNullThenAdd(out, "CERT_ID", userInfo.getCertIdString());
		ifNotNullThenAdd(out, "CERT_ID_RANDOM", userInfo.getCertIdRandom());
		ifNotNullThenAdd(out, "CERT_STATUS", userInfo.getCertStatus());
		ifNotNullThenAdd(out, "CERT_REQ_DATE", userInfo.getCertReqDate());
		ifNotNullThenAdd(out, "CERT_REQ_NONCE", userInfo.getCertReqNonce());
		ifNotNullThenAdd(out, "CERT_REQ_BUF_TYPE", userInfo.getCertReqBufType());
		ifNotNullThenAdd(out, "CERT_REQ_CHALLENGE", userInfo
				.getCertReqChallenge());
		ifNotNullThenAdd(out, "CERT_REQ_COMMENT", userInfo.getCertReqComment());
		ifNotNullThenAdd(out, "CERT_APPROVE_DATE", userInfo.getCertApproveDate());
		ifNotNullThenAdd(out, "CERT_REJECT_DATE", userInfo.getCertRejectDate());
		ifNotNullThenAdd(out, "CERT_SIGN_DATE", userInfo.getCertSignDate());
		ifNotNullThenAdd(out, "CERT_SIGN_BUF_P7", userInfo.getCertSignBufP7());
		ifNotNullThenAdd(out, "CERT_SERIALNUMBER", userInfo
				.getCertSerialNumber());
		ifNotNullThenAdd(out, "CERT_NOTBEFORE", userInfo.getCertNotBefore());
		ifNotNullThenAdd(out, "CERT_NOTAFTER", userInfo.getCertNotAfter());
		ifNotNullThenAdd(out, "CERT_ISSUER_HASH_MD5", userInfo
				.getCertIssuerHashMd5());
		ifNotNullThenAdd(out, "CERT_ISSUER_DN", userInfo.getCertIssuerDN());
		ifNotNullThenAdd(out, "CERT_SUBJECT_HASH_MD5", userInfo
				.getCertSubjectHashMd5());
		ifNotNullThenAdd(out, "CERT_SUBJECT_DN", userInfo.getCertSubjectDN());
		ifNotNullThenAdd(out, "CERT_SUSPEND_DATE", userInfo
				.getCertSuspendDate());
		ifNotNullThenAdd(out, "CERT_REVOKE_DATE", userInfo.getCertRevokeDate());
		ifNotNullThenAdd(out, "CERT_REVOKE_REASON", userInfo
				.getCertRevokeReason());
		ifNotNullThenAdd(out, "CERT_RENEWAL_DATE", userInfo
				.getCertRenewalDate());
		ifNotNullThenAdd(out, "CERT_RENEWAL_PREV_ID", userInfo
				.getCertRenewalPrevIdString());
		ifNotNullThenAdd(out, "CERT_RENEWAL_NEXT_ID", userInfo
				.getCertRenewalNextIdString());
		ifNotNullThenAdd(out, "CERT_REQ_OVERRIDE_VALIDITY", userInfo
				.getCertReqOverrideValidity());
		ifNotNullThenAdd(out, "CERT_REQ_BUF", userInfo.getCertReqBuffer());
		ifNotNullThenAdd(out, "CERT_SIGN_BUF", userInfo.getCertSignBuf());
		ifNotNullThenAdd(out, "CERT_PIN", userInfo.getCertPin());
		ifNotNullThenAdd(out, "CERT_TYPE", userInfo.getCertType());
		ifNotNullThenAdd(out, "CERT_DELIVER_MODE", userInfo
				.getCertDeliverMode());
		ifNotNullThenAdd(out, "CERT_APPROVE_ADMIN1", userInfo
				.getCertApproveAdmin1());
		ifNotNullThenAdd(out, "CERT_APPROVE_ADMIN2", userInfo
				.getCertApproveAdmin2());
		ifNotNullThenAdd(out, "CERT_RENEWEMAIL_DELIVER", userInfo
				.getCertRenewEmailDeliver());
		ifNotNullThenAdd(out, "CERT_SERIALNUMBER_KMC", userInfo
				.getCertSerialNumberKmc());
	}

	/**
	 * 向证书认证机构注册用户信息并申请证书。
	 * 
	 * @param userInfo
	 *            用户信息。
	 * @return 用户信息和标识。
	 * @throws RaServiceUnavailable
	 */
	public OperationResult enrollCert(UserInfo userInfo)
			throws RaServiceUnavailable {
		EnrollResult enrollResult = new EnrollResult();

		// Checks run in a fixed order and stop at the first failure, so a request missing several
		// fields reports only the first one in the message.
		if (accountHash == null) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return enrollResult;
		}

		if (userInfo.getUserName() == null
				|| "".equals(userInfo.getUserName())) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_NAME（CommonName）");
			return enrollResult;
		}
		if (userInfo.getUserEmail() == null
				|| "".equals(userInfo.getUserEmail())) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_EMAIL");
			return enrollResult;
		}
		if (userInfo.getCertReqChallenge() == null
				|| "".equals(userInfo.getCertReqChallenge())) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE");
			return enrollResult;
		}
		// A null key mode skips this block and later defaults to ENROLL without requiring
		// CERT_REQ_BUF; ENROLL set explicitly requires a request buffer, while DOWNLOAD clears the
		// buffer on the caller's own userInfo object, so the caller sees that change after the
		// call.
		if (userInfo.getKeyMode() != null) {
			if (userInfo.getKeyMode().equals("ENROLL")) {
				if (userInfo.getCertReqBuffer() == null) {
					enrollResult.setReturnCode("A002");
					enrollResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
					return enrollResult;
				}
			} else if (userInfo.getKeyMode().equals("DOWNLOAD")) {
				// 服务器在收取时生成私钥，所以不能有PKCS10
				if (userInfo.getCertReqBuffer() != null) {
					// 重要提示！
					log.debug("DOWNLOAD模式私钥在获取时产生，CERT_REQ_BUF被置为null");
					// 强制参数剔除！
					userInfo.setCertReqBuffer(null);
				}
			} else {
				// Any other key mode string, including a different letter case such as "enroll",
				// is rejected here because equals is case-sensitive.
				enrollResult.setReturnCode("A002");
				enrollResult.setExtMessage("参数设置错误：KEYMODE只能取值为ENROLL或DOWNLOAD");
				return enrollResult;
			}
		}

		// in carries the request fields and out is filled by the server's reply; both start empty
		// for each call.
		Properties in = new Properties();
		Properties out = new Properties();
		addUserInfoToProperties(userInfo, in);
		// Passcodes are added only when non-empty, matching the ifNotNullThenAdd rule used for the
		// other optional fields.
		if (userInfo.getPasscode() != null && !"".equals(userInfo.getPasscode())) {
			in.setProperty("PASSCODE", userInfo.getPasscode());
		}
		if (userInfo.getPasscodeEx() != null && !"".equals(userInfo.getPasscodeEx())) {
			in.setProperty("PASSCODEEX", userInfo.getPasscodeEx());
		}
		// These fixed keys are set after the user fields, so the operation name, timeout, account
		// hash and buffer type always take these values; the buffer type is PKCS10 even in
		// DOWNLOAD mode where no buffer is sent.
		in.setProperty("OPERATION", "EEEnroll");
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
		in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		this.ifNotNullThenAdd(in, "KEYMODE", userInfo.getKeyMode());
		this.ifNotExistThenAdd(in, "KEYMODE", "ENROLL");

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			// request returns a numeric code that the result object converts to a hex string; 0
			// and the codes checked below decide which result type is returned.
			ret = raConn.request(in, out);
			enrollResult.setReturnCode(ret);
			// On hex code "A115" the enrollment result is marked successful and returned without
			// any certificate fields, since no pickup data is copied in this branch.
			if ("A115".equals(enrollResult.getHexCode())) {
				enrollResult.setSuccess(true);
			} else {
				// no error,do DirectPickup
				if (ret == 0||"A119".equals(enrollResult.getHexCode())) {
					PickupResult pickupResult = new PickupResult();
					pickupResult.setReturnCode(ret);
					pickupResult.setSuccess(true);
					setPickupResultCharacter(out, pickupResult);
					log.debug(pickupResult.getMessage());
					return pickupResult;

				}
			}

		} catch (IOException e) {
			// Network failures are folded into return code 1 instead of being thrown, so callers
			// must inspect the result; RaServiceUnavailable from getRaConnection is not caught and
			// still propagates.
			enrollResult.setReturnCode(1L);
		} finally {
			// The null check covers the case where getRaConnection threw before assigning, and the
			// finally block also runs on the early return above, so each obtained connection is
			// closed once.
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(enrollResult.getMessage());
		return enrollResult;
	}

	/**
	 * 使用证书PIN获取证书。
	 * 
	 * @param certPin
	 *            颁发机构返回的证书PIN。
	 * @return 证书和标识。
	 * @throws RaServiceUnavailable
	 */
	public PickupResult pickupCert(String certPin) throws RaServiceUnavailable {
		// Passing null for both challenge and buffer selects ENROLL mode in the three-argument
		// overload.
		return pickupCert(certPin, null, null);
	}

	/**
	 * 使用证书PIN获取证书，提供CERT_REQ_CHALLENGE和CERT_REQ_BUF时采用DOWNLOAD模式。
	 * 
	 * @param certPin
	 * @param certReqChallenge
	 * @param certReqBuf
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public PickupResult pickupCert(String certPin, String certReqChallenge,
			String certReqBuf) throws RaServiceUnavailable {
		PickupResult pickupResult = new PickupResult();
		String keyMode = null;
		if (accountHash == null) {
			pickupResult.setReturnCode("A002");
			pickupResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return pickupResult;
		}
		if (certPin == null || "".equals(certPin)) {
			pickupResult.setReturnCode("A002");
			pickupResult.setExtMessage("缺少必要参数:CERT_PIN");
			return pickupResult;
		}
		// The mode is inferred from the two optional values: both empty gives ENROLL, both present
		// gives DOWNLOAD, and exactly one present is rejected, for example a challenge with no
		// buffer returns A002.
		if (certReqChallenge == null || "".equals(certReqChallenge)
				|| certReqBuf == null || "".equals(certReqBuf)) {
			if ((certReqChallenge == null || "".equals(certReqChallenge))
					&& (certReqBuf == null || "".equals(certReqBuf))) {
				// KEYMODE为ENROLL，无需传送PKCS10。CERT_REQ_CHALLENGE和CERT_REQ_BUF为空
				keyMode = "ENROLL";
			} else {
				pickupResult.setReturnCode("A002");
				pickupResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE或CERT_REQ_BUF");
				return pickupResult;
			}
		} else {
			// DOWNLOAD模式要传递PKCS10格式的请求，CERT_REQ_CHALLENGE和CERT_REQ_BUF不为空
			keyMode = "DOWNLOAD";
		}

		Properties in = new Properties();
		Properties out = new Properties();
		// CERT_PIN and KEYMODE are set directly because both are already known to be non-null at
		// this point.
		in.setProperty("CERT_PIN", certPin);
		in.setProperty("OPERATION", "EEPickup");
		in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("KEYMODE", keyMode);
		ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE", certReqChallenge);
		ifNotNullThenAdd(in, "CERT_REQ_BUF", certReqBuf);
		// The buffer type is only declared when a buffer was actually added, which happens only in
		// DOWNLOAD mode.
		if (in.containsKey("CERT_REQ_BUF")) {
			in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		}
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			pickupResult.setReturnCode(ret);
			// Certificate fields are copied only on code 0; every other code leaves success false
			// and the certificate fields unset.
			if (ret == 0) {
				pickupResult.setSuccess(true);
				setPickupResultCharacter(out, pickupResult);
			}
		} catch (IOException e) {
			// An I/O failure during the exchange becomes return code 1, the same convention the
			// other operations use.
			pickupResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(pickupResult.getMessage());
		return pickupResult;
	}

	/**
	 * 更新用户证书。
	 * 
	 * @param renewInfo
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public OperationResult renewCert(RenewInfo renewInfo)
			throws RaServiceUnavailable {
		RenewResult renewResult = new RenewResult();
		if (accountHash == null) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return renewResult;
		}
		// Four fields are mandatory for renewal regardless of mode, each rejected when null or
		// empty before any network work.
		if (renewInfo.getOrigCertSerialNumber() == null
				|| "".equals(renewInfo.getOrigCertSerialNumber())) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ORIG_CERT_SERIALNUMBER");
			return renewResult;
		}
		if (renewInfo.getOrigCert() == null || "".equals(renewInfo.getOrigCert())) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:ORIG_CERT");
			return renewResult;
		}
		if (renewInfo.getPkcsInformation() == null
				|| "".equals(renewInfo.getPkcsInformation())) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:PKCSINFORMATION");
			return renewResult;
		}
		if (renewInfo.getCertReqBuf() == null || "".equals(renewInfo.getCertReqBuf())) {
			renewResult.setReturnCode("A002");
			renewResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
			return renewResult;
		}
		// Only the PASSCODE renew mode needs a passcode, and this check tests only for null; other
		// modes send one if present.
		if ("PASSCODE".equals(renewInfo.getRenewMode())){
			if(renewInfo.getPasscode()==null){
				renewResult.setReturnCode("A002");
				renewResult.setExtMessage("PASSCODE更新模式缺少必要参数:PASSCODE");
				return renewResult;
			}
		}

		Properties in = new Properties();
		Properties out = new Properties();

		// RENEWMODE uses the caller's mode or falls back to "MANUAL" when the mode is null or
		// empty.
		ifNotNullThenAdd(in, "RENEWMODE", renewInfo.getRenewMode());
		ifNotExistThenAdd(in, "RENEWMODE", "MANUAL");
		ifNotNullThenAdd(in, "PASSCODE", renewInfo.getPasscode());
		ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE", renewInfo.getCertReqChallenge());
		ifNotNullThenAdd(in, "CERT_REQ_CHALLENGE_OLD", renewInfo.getCertReqChallengeOld());
		// The original serial number goes through the same CertUtils normalization used for serial
		// numbers in the other operations before it is sent.
		in.setProperty("ORIG_CERT_SERIALNUMBER",CertUtils
				.getICAValidSerialNumber(renewInfo.getOrigCertSerialNumber()));
		in.setProperty("ORIG_CERT", renewInfo.getOrigCert());
		in.setProperty("PKCSINFORMATION", renewInfo.getPkcsInformation());
		in.setProperty("CERT_REQ_BUF", renewInfo.getCertReqBuf());
		in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		in.setProperty("OPERATION", "EERenewal");
		in.setProperty("ACCOUNT_HASH", accountHash);
		ifNotNullThenAdd(in, "CERT_REQ_COMMENT", renewInfo.getCertReqComment());
		ifNotNullThenAdd(in, "CERT_REQ_OVERRIDE_VALIDITY", renewInfo.getCertReqOverrideValidity());
		in.setProperty("TIMEOUT", String.valueOf(timeOut));

		RaConnection raConn = null;

		try {
			raConn = getRaConnection(timeOut);
			// Renewal replies are interpreted the same way as enrollment: "A115" marks the
			// RenewResult successful, while 0 or "A119" returns a PickupResult built from the
			// reply.
			long ret = raConn.request(in, out);

			renewResult.setReturnCode(ret);
			if ("A115".equals(renewResult.getHexCode())) {
				renewResult.setSuccess(true);
			} else {
				// no error,do DirectPickup
				if (ret == 0||"A119".equals(renewResult.getHexCode())) {
					// This line writes the renewal message to standard output in addition to the
					// debug log line below, so the message appears on the console as well.
					System.out.println(renewResult.getMessage());
					PickupResult pickupResult = new PickupResult();
					pickupResult.setReturnCode(ret);
					pickupResult.setSuccess(true);
					setPickupResultCharacter(out, pickupResult);
					log.debug(pickupResult.getMessage());
					return pickupResult;
				}
			}
		} catch (IOException e) {
			// I/O failure maps to return code 1, and the connection is still closed by the finally
			// block.
			renewResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(renewResult.getMessage());
		return renewResult;
	}

	/**
	 * Copies the issued certificate and the related request and reply fields from the server reply
	 * into the pickup result; keys absent from the reply leave the matching fields null.
	 */
	private void setPickupResultCharacter(Properties in,
			PickupResult pickupResult) {
		pickupResult.setCertApproveDate(in.getProperty("CERT_APPROVE_DATE"));
		pickupResult.setCertIssuerDN(in.getProperty("CERT_ISSUER_DN"));
		pickupResult.setCertIssuerHashMD5(in
				.getProperty("CERT_ISSUER_HASH_MD5"));
		pickupResult.setCertSubjectDN(in.getProperty("CERT_SUBJECT_DN"));
		pickupResult.setCertSubjectHashMD5(in
				.getProperty("CERT_SUBJECT_HASH_MD5"));
		pickupResult.setCertNotBefore(in.getProperty("CERT_NOTBEFORE"));
		pickupResult.setCertNotAfter(in.getProperty("CERT_NOTAFTER"));
		pickupResult.setCertReqDate(in.getProperty("CERT_REQ_DATE"));
		pickupResult.setCertSerialNumber(in.getProperty("CERT_SERIALNUMBER"));
		pickupResult.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
		pickupResult.setCertSignBufP7(in.getProperty("CERT_SIGN_BUF_P7"));
		pickupResult.setCertSignDate(in.getProperty("CERT_SIGN_DATE"));
		pickupResult.setCertSerialNumberKmc(in
				.getProperty("CERT_SERIALNUMBER_KMC"));
		pickupResult.setCertSignBufKmc(in.getProperty("CERT_SIGN_BUF_KMC"));
		pickupResult.setCertKmcRep1(in.getProperty("CERT_KMC_REP1"));
		pickupResult.setCertKmcRep2(in.getProperty("CERT_KMC_REP2"));
		pickupResult.setCertKmcRep3(in.getProperty("CERT_KMC_REP3"));
		pickupResult.setCertKmcReq1(in.getProperty("CERT_KMC_REQ1"));
		pickupResult.setCertKmcReq2(in.getProperty("CERT_KMC_REQ2"));
		pickupResult.setCertKmcReq3(in.getProperty("CERT_KMC_REQ3"));
	}

	/**
	 * 吊销证书。
	 * 
	 * @param certSerialNumber
	 *            证书序列号
	 * @param challenge
	 *            吊销码
	 * @param reason
	 *            吊销原因
	 * @return {CERT_SERIALNUMBER, CERT_REVOKE_DATE, CERT_REVOKE_REASON}
	 * @throws RaServiceUnavailable
	 */
	public RevokeResult revokeCert(String certSerialNumber, String challenge,
			String reason) throws RaServiceUnavailable {
		RevokeResult revokeResult = new RevokeResult();
		if (accountHash == null) {
			revokeResult.setReturnCode("A002");
			revokeResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return revokeResult;
		}
		if (certSerialNumber == null || "".equals(certSerialNumber)) {
			revokeResult.setReturnCode("A002");
			revokeResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return revokeResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();
		// The serial number is normalized before sending; a null one never reaches here because of
		// the check above.
		in.put("CERT_SERIALNUMBER", CertUtils
				.getICAValidSerialNumber(certSerialNumber));
		in.put("OPERATION", "EERevoke");
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
		// put is Hashtable.put, which throws NullPointerException for a null value, so a null
		// challenge fails here before any connection is opened.
		in.put("CERT_REQ_CHALLENGE", challenge);
		// A null reason is replaced by the fixed text "Key compromise", which is also what the
		// two-argument revokeCert relies on.
		in.put("CERT_REVOKE_REASON", reason == null ? "Key compromise" : reason);

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			revokeResult.setReturnCode(ret);
			// Revocation details come from the server reply, so the returned serial number is the
			// server's form, not necessarily the caller's input string.
			if (ret == 0) {
				revokeResult.setSuccess(true);
				revokeResult.setCertRevokeDate(out.getProperty("CERT_REVOKE_DATE"));
				revokeResult.setCertSerialNumber(out.getProperty("CERT_SERIALNUMBER"));
				revokeResult.setCertRevokeReason(out
						.getProperty("CERT_REVOKE_REASON"));
			}
		} catch (IOException e) {
			revokeResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(revokeResult.getMessage());
		return revokeResult;
	}

	/**
	 * 查询指定账户或机构有效的管理员证书序列号。
	 * 
	 * @return
	 * @throws RaServiceUnavailable
	 */
	private String getValidAdminCertSerialNumber() throws RaServiceUnavailable {
		SqlResult sqlResult = new SqlResult();
		String adminSerialNumber = null;

		// Builds a query against the ra_SelectAdminByOOU template for a VALID admin certificate;
		// the serial number it finds authorizes the suspend and resume operations.
		Properties toQM = new Properties();
		Properties fromQM = new Properties();
		toQM.put("OPERATION", "Query");
		toQM.put("SQL_TEMPLATE_FILENAME", "ra_SelectAdminByOOU");
		// When neither organization nor unit was set, the account hash is the filter; if only one
		// of them was set, Hashtable.put throws NullPointerException for the null one.
		if (accountOrg == null && accountOrgUnit == null) {
			toQM.put("ACCOUNT_HASH", accountHash);
		} else {
			toQM.put("ADMIN_ORGANIZATION", accountOrg);
			toQM.put("ADMIN_ORGUNIT", accountOrgUnit);
		}
		toQM.put("ADMIN_STATUS", "VALID");

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(toQM, fromQM);
			sqlResult.setReturnCode(ret);
			if (ret == 0) {
				sqlResult.setSuccess(true);
			}
			// The serial number is read from the reply whatever the return code, so any reply that
			// contains the key yields a value.
			adminSerialNumber = fromQM.getProperty("ADMIN_CERT_SERIALNUMBER");
			if (adminSerialNumber != null) {
				return adminSerialNumber;
			} else {
				sqlResult.setReturnCode("A002");
				sqlResult.setExtMessage("缺少必要参数:ADMIN_CERT_SERIALNUMBER");
			}
		} catch (IOException e) {
			sqlResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		// Null here means no admin serial was found or the exchange failed with an I/O error;
		// callers turn that into an A002 result.
		return null;
	}

	/**
	 * 暂停证书。
	 * 
	 * @param certSerialNumber
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public SuspendResult suspendCert(String certSerialNumber)
			throws RaServiceUnavailable {
		SuspendResult suspendResult = new SuspendResult();
		if (accountHash == null) {
			suspendResult.setReturnCode("A002");
			suspendResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return suspendResult;
		}
		// The admin lookup opens and closes its own connection, so a suspend uses two separate
		// connections and may reach two different pool entries.
		String adminSerialNumber = this.getValidAdminCertSerialNumber();
		if (adminSerialNumber == null) {
			suspendResult.setReturnCode("A002");
			suspendResult.setExtMessage("缺少必要参数:ADMIN_CERT_SERIALNUMBER");
			return suspendResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();
		// Suspension is sent as an admin operation identified by the admin certificate serial, not
		// by the account hash.
		in.put("OPERATION", "AdminSuspend");
		in.put("ICA_ADMIN_CERT_SERIALNUMBER", CertUtils
				.getICAValidSerialNumber(adminSerialNumber));
		in.put("CERT_SERIALNUMBER", CertUtils
				.getICAValidSerialNumber(certSerialNumber));
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			suspendResult.setReturnCode(ret);
			if (ret == 0) {
				suspendResult.setSuccess(true);
				suspendResult.setCertSuspendDate(out.getProperty("CERT_SUSPEND_DATE"));
				suspendResult
						.setCertSerialNumber(out.getProperty("CERT_SERIALNUMBER"));
			}
		} catch (IOException e) {
			suspendResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(suspendResult.getMessage());
		return suspendResult;
	}

	/**
	 * 恢复证书。
	 * 
	 * @param certSerialNumber
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public UnSuspendResult unsuspendCert(String certSerialNumber)
			throws RaServiceUnavailable {
		UnSuspendResult unsuspendResult = new UnSuspendResult();
		if (accountHash == null) {
			unsuspendResult.setReturnCode("A002");
			unsuspendResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return unsuspendResult;
		}
		// Same two-step flow as suspendCert: find a valid admin serial first, then send the resume
		// request on a new connection.
		String adminSerialNumber = this.getValidAdminCertSerialNumber();
		if (adminSerialNumber == null) {
			unsuspendResult.setReturnCode("A002");
			unsuspendResult.setExtMessage("缺少必要参数:ADMIN_CERT_SERIALNUMBER");
			return unsuspendResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();
		// Only the operation name differs from suspendCert; the reply is read for
		// CERT_SUSPEND_DATE and the serial number just like a suspension.
		in.put("OPERATION", "AdminResume");
		in.put("ICA_ADMIN_CERT_SERIALNUMBER", CertUtils
				.getICAValidSerialNumber(adminSerialNumber));
		in.put("CERT_SERIALNUMBER", CertUtils
				.getICAValidSerialNumber(certSerialNumber));
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			unsuspendResult.setReturnCode(ret);
			if (ret == 0) {
				unsuspendResult.setSuccess(true);
				unsuspendResult.setCertSuspendDate(out.getProperty("CERT_SUSPEND_DATE"));
				unsuspendResult.setCertSerialNumber(out
						.getProperty("CERT_SERIALNUMBER"));
			}
		} catch (IOException e) {
			unsuspendResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(unsuspendResult.getMessage());
		return unsuspendResult;
	}

	/**
	 * 根据证书序列号查询数字证书。
	 * 
	 * @param certSerialNumber
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public QueryResult queryCertBySerialNumber(String certSerialNumber,
			String sqlTemplateFileName) throws RaServiceUnavailable {
		QueryResult queryResult = new QueryResult();
		if (accountHash == null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return queryResult;
		}
		if (certSerialNumber == null || "".equals(certSerialNumber)) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:CERT_SERIALNUMBER");
			return queryResult;
		}
		// The normalized serial replaces the parameter so both query paths below and the not-found
		// messages use the same form.
		certSerialNumber = CertUtils.getICAValidSerialNumber(certSerialNumber);

		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "Query");
		// When no template is given, caCheckCertAccount is the default, and that default choice
		// selects the two-step lookup further below.
		ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
		ifNotExistThenAdd(in, "SQL_TEMPLATE_FILENAME", "caCheckCertAccount");
		in.setProperty("CERT_SERIALNUMBER", certSerialNumber);
		in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			queryResult.setReturnCode(ret);
			if (ret == 0) {
				// Record count, index and runtime are copied first, so they reflect the first
				// query even if the second query later fails.
				setSqlResultCharacter(out, queryResult);
				// 指定了sql模板，直接取查询结果
				if (sqlTemplateFileName != null && !"".equals(sqlTemplateFileName)) {
					String sqlRecordsCount = out
							.getProperty("SQL_RECORDS_COUNT");
					// A missing count is treated as no match; a count that is not numeric throws
					// NumberFormatException, which is not caught here.
					if (sqlRecordsCount != null
							&& Integer.valueOf(sqlRecordsCount) > 0) {
						queryResult.setResult(getCertInfo(out));
						queryResult.setTotal(1);
					} else {
						queryResult
								.setExtMessage(new StringBuilder("没有找到序列号为")
										.append(certSerialNumber)
										.append("的数字证书").toString());
					}
				} else {
					// 未指定sql模板，从caCheckCertAccount结果提取用户ID，再调用ra_UserCertDetail查询
					String userId = out.getProperty("USER_ID");
					if (userId == null) {
						queryResult
								.setExtMessage(new StringBuilder("没有找到序列号为")
										.append(certSerialNumber)
										.append("的数字证书").toString());
						return queryResult;
					}
					// Both Properties are cleared and reused so no key from the first exchange
					// leaks into the detail query or its result.
					in.clear();
					in.setProperty("SQL_TEMPLATE_FILENAME", "ra_UserCertDetail");
					in.setProperty("CERT_SERIALNUMBER", certSerialNumber);
					in.setProperty("USER_ID", userId);
					in.setProperty("OPERATION", "Query");
					in.setProperty("ACCOUNT_HASH", accountHash);
					in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
					out.clear();
					// The second query reuses the open connection, so both exchanges happen before
					// the finally block closes it.
					ret = raConn.request(in, out);
					queryResult.setReturnCode(ret);
					if (ret == 0) {
						setSqlResultCharacter(out, queryResult);
						String sqlRecordsCount = out
								.getProperty("SQL_RECORDS_COUNT");
						if (sqlRecordsCount != null
								&& Integer.valueOf(sqlRecordsCount) > 0) {
							queryResult.setResult(getCertInfo(out));
							queryResult.setTotal(1);
						} else {
							queryResult.setExtMessage(new StringBuilder(
									"没有找到序列号为").append(certSerialNumber)
									.append("的数字证书").toString());
						}
					}
				}
			}
		} catch (IOException e) {
			queryResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}

	/**
	 * 根据过滤条件查询证书。
	 * 
	 * @param userInfo
	 * @param pageIndex
	 * @param pageSize
	 * @param sqlTemplateFileName
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public QueryResult queryCerts(UserInfo userInfo, int pageIndex,
			int pageSize, String sqlTemplateFileName, String nextResultTag,
			String totalTag) throws RaServiceUnavailable {
		QueryResult queryResult = new QueryResult();
		if (accountHash == null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return queryResult;
		}

		Properties in = new Properties();
		Vector out = new Vector();

		// Each of the three tag and template keys takes the caller's value or a default, here
		// USER_ID, USER_TOTAL and UserCertQueryAll.
		ifNotNullThenAdd(in, "NEXT_RESULT_TAG", nextResultTag);
		ifNotExistThenAdd(in, "NEXT_RESULT_TAG", "USER_ID");
		ifNotNullThenAdd(in, "TOTAL_TAG", totalTag);
		ifNotExistThenAdd(in, "TOTAL_TAG", "USER_TOTAL");
		// 修正pageIndex可取值0的结果
		if (pageIndex <= 0) {
			pageIndex = 1;
		}
		// Pages are 1-based and converted to a record offset, for example pageIndex 3 with
		// pageSize 20 gives offset 40; a pageIndex of 0 or below is treated as page 1, giving
		// offset 0.
		int recordsIndex = (pageIndex - 1) * pageSize;
		in.put("SQL_CONTINUE", "YES");
		in.put("SQL_RECORDS_INDEX", String.valueOf(recordsIndex));
		in.put("SQL_WANTTOGET_RECORDS", String.valueOf(pageSize));
		ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
		ifNotExistThenAdd(in, "SQL_TEMPLATE_FILENAME", "UserCertQueryAll");
		// User fields act as query filters; they are added after the paging keys, which they do
		// not share, and before the fixed keys that follow.
		addUserInfoToProperties(userInfo, in);
		in.setProperty("OPERATION", "Query");
		in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			Properties sqlOut = new Properties();
			PipeInteger total = new PipeInteger();

			// This overload fills out with one Properties per row, total with the overall match
			// count and sqlOut with the paging metadata.
			ret = raConn.request(in, out, total, sqlOut);
			queryResult.setReturnCode(ret);
			// Paging metadata is copied even when the code is non-zero, unlike the single-record
			// queries, which copy it only on success.
			setSqlResultCharacter(sqlOut, queryResult);

			if (ret == 0) {
				Vector certs = new Vector();
				// Each row becomes a CertInfo through getCertInfo, so the same OVERDUE adjustment
				// applies to every row of the page.
				for (int i = 0; i < out.size(); i++) {
					Properties result = (Properties) out.elementAt(i);
					CertInfo certInfo = getCertInfo(result);
					certs.add(certInfo);
				}
				queryResult.setPageSize(pageSize);
				// Total is the server's count of all matches, not the number of rows in this page,
				// so callers can compute the page count from it and the page size.
				queryResult.setTotal(total.getValue());
				log.debug(new StringBuilder("满足条件的记录一共有[").append(total.getValue())
						.append("]条").toString());
				queryResult.setResults(certs);
			}
		} catch (IOException e) {
			queryResult.setReturnCode(1L);
			e.printStackTrace();
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}

	/**
	 * Copies the three SQL metadata keys; any key the reply lacks is stored as null.
	 */
	private void setSqlResultCharacter(Properties sqlIn, SqlResult out) {
		out.setSqlRecordsCount(sqlIn.getProperty("SQL_RECORDS_COUNT"));
		out.setSqlRecordsIndex(sqlIn.getProperty("SQL_RECORDS_INDEX"));
		out.setSqlScriptRuntime(sqlIn.getProperty("SQL_SCRIPT_RUNTIME"));
	}

	/**
	 * Turns one reply record into a CertInfo by copying each key to the matching setter, then
	 * rewrites a VALID status to OVERDUE when the local clock lies outside the validity window.
	 */
	private CertInfo getCertInfo(Properties in) {
		CertInfo certInfo = new CertInfo();
		certInfo.setUserStrId(in.getProperty("USER_ID"));
		certInfo.setAccountStrId(in.getProperty("ACCOUNT_ID"));
		certInfo.setUserIdRandom(in.getProperty("USER_ID_RANDOM"));
		certInfo.setUserName(in.getProperty("USER_NAME"));
		certInfo.setUserSurName(in.getProperty("USER_SURNAME"));
		certInfo.setUserSerialNumber(in.getProperty("USER_SERIALNUMBER"));
		certInfo.setUserEmail(in.getProperty("USER_EMAIL"));
		certInfo.setUserOrganization(in.getProperty("USER_ORGANIZATION"));
		certInfo.setUserOrgUnit(in.getProperty("USER_ORGUNIT"));
		certInfo.setUserCountry(in.getProperty("USER_COUNTRY"));
		certInfo.setUserState(in.getProperty("USER_STATE"));
		certInfo.setUserLocality(in.getProperty("USER_LOCALITY"));
		certInfo.setUserStreet(in.getProperty("USER_STREET"));
		certInfo.setUserDns(in.getProperty("USER_DNS"));
		certInfo.setUserIp(in.getProperty("USER_IP"));
		certInfo.setUserTitle(in.getProperty("USER_TITLE"));
		certInfo.setUserDescription(in.getProperty("USER_DESCRIPTION"));
		certInfo.setUserAdditionalField1(in
				.getProperty("USER_ADDTIONAL_FIELD1"));
		certInfo.setUserAdditionalField2(in
				.getProperty("USER_ADDTIONAL_FIELD2"));
		certInfo.setUserAdditionalField3(in
				.getProperty("USER_ADDTIONAL_FIELD3"));
		certInfo.setUserAdditionalField4(in
				.getProperty("USER_ADDTIONAL_FIELD4"));
		certInfo.setUserAdditionalField5(in
				.getProperty("USER_ADDTIONAL_FIELD5"));
		certInfo.setUserAdditionalField6(in
				.getProperty("USER_ADDTIONAL_FIELD6"));
		certInfo.setUserAdditionalField7(in
				.getProperty("USER_ADDTIONAL_FIELD7"));
		certInfo.setUserAdditionalField8(in
				.getProperty("USER_ADDTIONAL_FIELD8"));
		certInfo.setUserAdditionalField9(in
				.getProperty("USER_ADDTIONAL_FIELD9"));
		certInfo.setUserAdditionalField10(in
				.getProperty("USER_ADDTIONAL_FIELD10"));
		certInfo.setCertStrId(in.getProperty("CERT_ID"));
		certInfo.setCertIdRandom(in.getProperty("CERT_ID_RANDOM"));
		// Status must be set before the date check below, because that check reads it back to
		// decide whether to rewrite it.
		certInfo.setCertStatus(in.getProperty("CERT_STATUS"));
		certInfo.setCertReqDate(in.getProperty("CERT_REQ_DATE"));
		certInfo.setCertReqTransid(in.getProperty("CERT_REQ_TRANSID"));
		certInfo.setCertReqNonce(in.getProperty("CERT_REQ_NONCE"));
		certInfo.setCertReqBufType(in.getProperty("CERT_REQ_BUF_TYPE"));
		certInfo.setCertReqChallenge(in.getProperty("CERT_REQ_CHALLENGE"));
		certInfo.setCertReqComment(in.getProperty("CERT_REQ_COMMENT"));
		certInfo.setCertApproveDate(in.getProperty("CERT_APPROVE_DATE"));
		certInfo.setCertRejectDate(in.getProperty("CERT_REJECT_DATE"));
		certInfo.setCertSignDate(in.getProperty("CERT_SIGN_DATE"));
		certInfo.setCertSignBufP7(in.getProperty("CERT_SIGN_BUF_P7"));
		certInfo.setCertSerialNumber(in.getProperty("CERT_SERIALNUMBER"));
		certInfo.setCertNotBefore(in.getProperty("CERT_NOTBEFORE"));
		certInfo.setCertNotAfter(in.getProperty("CERT_NOTAFTER"));
		// The date getters work from the two strings set just above, so this line has to follow
		// those setters.
		Date notBefore = certInfo.getCertNotBeforeDate();
		Date notAfter = certInfo.getCertNotAfterDate();
		// The status is changed only when both dates are available, the current time is before
		// notBefore or after notAfter, and the status is exactly "VALID"; for example a VALID
		// certificate that expired yesterday becomes OVERDUE, while a REVOKED one keeps its
		// status.
		if (notBefore != null && notAfter != null) {
			Date now = new Date();
			// 本机时间不在证书有效期内
			if ((now.before(notBefore) || now.after(notAfter))) {
				// 证书原来有效
				if ("VALID".equals(certInfo.getCertStatus())) {
					// 把证书状态设为过期
					certInfo.setCertStatus("OVERDUE");
				}
			}
		}

		certInfo.setCertIssuerHashMd5(in.getProperty("CERT_ISSUER_HASH_MD5"));
		certInfo.setCertIssuerDN(in.getProperty("CERT_ISSUER_DN"));
		certInfo.setCertSubjectHashMd5(in.getProperty("CERT_SUBJECT_HASH_MD5"));
		certInfo.setCertSubjectDN(in.getProperty("CERT_SUBJECT_DN"));
		certInfo.setCertSuspendDate(in.getProperty("CERT_SUSPEND_DATE"));
		certInfo.setCertRevokeDate(in.getProperty("CERT_REVOKE_DATE"));
		certInfo.setCertRevokeReason(in.getProperty("CERT_REVOKE_REASON"));
		certInfo.setCertRenewalDate(in.getProperty("CERT_RENEWAL_DATE"));
		certInfo.setCertRenewalPrevStrId(in.getProperty("CERT_RENEWAL_PREV_ID"));
		certInfo.setCertRenewalNextId(in.getProperty("CERT_RENEWAL_NEXT_ID"));
		certInfo.setCertReqOverrideValidity(in
				.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
		certInfo.setCertReqBuffer(in.getProperty("CERT_REQ_BUF"));
		certInfo.setCertSignBuf(in.getProperty("CERT_SIGN_BUF"));
		certInfo.setCertPin(in.getProperty("CERT_PIN"));
		certInfo.setCertType(in.getProperty("CERT_TYPE"));
		certInfo.setCertDeliverMode(in.getProperty("CERT_DELIVER_MODE"));
		certInfo.setCertApproveAdmin1(in.getProperty("CERT_APPROVE_ADMIN1"));
		certInfo.setCertApproveAdmin2(in.getProperty("CERT_APPROVE_ADMIN2"));
		certInfo.setCertRenewEmailDeliver(in
				.getProperty("CERT_RENEWEMAIL_DELIVER"));
		certInfo.setCertReqPublicKey(in.getProperty("CERT_REQ_PUBLICKEY"));
		certInfo.setCertReqPublicKeyHashMd5(in
				.getProperty("CERT_REQ_PUBLICKEY_HASH_MD5"));
		certInfo.setCertSerialNumberKmc(in.getProperty("CERT_SERIALNUMBER_KMC"));
		return certInfo;
	}

	/**
	 * 下载CA证书。
	 * 
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public DownloadCAResult downloadCA() throws RaServiceUnavailable {
		DownloadCAResult downloadCAResult = new DownloadCAResult();
		if (accountHash == null) {
			downloadCAResult.setReturnCode("A002");
			downloadCAResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return downloadCAResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();

		// Only the operation, timeout and account hash are sent; the CA details all come back in
		// the reply.
		in.setProperty("OPERATION", "EEDownloadCA");
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
		in.setProperty("ACCOUNT_HASH", accountHash);

		RaConnection raConn = null;
		long ret = 0;
		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			downloadCAResult.setReturnCode(ret);
			// CA fields are copied only on code 0; on any other code the result carries just the
			// code and message.
			if (ret == 0) {
				setDownloadCAResultCharacter(out, downloadCAResult);
			}
		} catch (IOException e) {
			downloadCAResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(downloadCAResult.getMessage());
		return downloadCAResult;
	}

	/**
	 * Maps the CA reply keys to the result; keys missing from the reply leave the corresponding
	 * fields null.
	 */
	private void setDownloadCAResultCharacter(Properties in,
			DownloadCAResult downloadCAResult) {
		downloadCAResult.setCACertBufP7(in.getProperty("CA_CERT_BUF_P7"));
		downloadCAResult.setCAName(in.getProperty("CA_NAME"));
		downloadCAResult.setCAOrganization(in.getProperty("CA_ORGANIZATION"));
		downloadCAResult.setCAOrgUnit(in.getProperty("CA_ORGUNIT"));
		downloadCAResult.setCASerialNumber(in.getProperty("CA_SERIALNUMBER"));
		downloadCAResult.setCANotBefore(in.getProperty("CA_NOT_BEFORE"));
		downloadCAResult.setCANotAfter(in.getProperty("CA_NOT_AFTER"));
		downloadCAResult.setCAIssuerHashMD5(in.getProperty("CA_ISSUER_HASH_MD5"));
		downloadCAResult.setCAIssuerDN(in.getProperty("CA_ISSUER_DN"));
		downloadCAResult.setCASubjectHashMD5(in.getProperty("CA_SUBJECT_HASH_MD5"));
		downloadCAResult.setCASubjectHashSHA1(in
				.getProperty("CA_SUBJECT_HASH_SHA1"));
		downloadCAResult.setCACertBuf(in.getProperty("CA_CERT_BUF"));
	}

	/**
	 * 下载CRL。
	 * 
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public DownloadCRLResult downloadCRL() throws RaServiceUnavailable {
		DownloadCRLResult downloadCRLResult = new DownloadCRLResult();

		if (accountHash == null) {
			downloadCRLResult.setReturnCode("A002");
			downloadCRLResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return downloadCRLResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();

		// Same request shape as downloadCA with a different operation name.
		in.setProperty("OPERATION", "EEDownloadCRL");
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));
		in.setProperty("ACCOUNT_HASH", accountHash);

		RaConnection raConn = null;
		long ret = 0;
		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			downloadCRLResult.setReturnCode(ret);
			if (ret == 0) {
				setDownloadCRLResultCharacter(out, downloadCRLResult);
			}
		} catch (IOException e) {
			downloadCRLResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(downloadCRLResult.getMessage());
		return downloadCRLResult;
	}

	/**
	 * Maps the CRL reply keys to the result; REVOKE_ID_END is copied as a raw string like the
	 * rest.
	 */
	private void setDownloadCRLResultCharacter(Properties in,
			DownloadCRLResult downloadCRLResult) {
		downloadCRLResult.setCRLBuf(in.getProperty("CRL_BUF"));
		downloadCRLResult.setCAName(in.getProperty("CA_NAME"));
		downloadCRLResult.setCASerialNumber(in.getProperty("CA_SERIALNUMBER"));
		downloadCRLResult.setCRLLastUpdate(in.getProperty("CRL_LASTUPDATE"));
		downloadCRLResult.setCRLNextUpdate(in.getProperty("CRL_NEXTUPDATE"));
		downloadCRLResult.setCRLVersion(in.getProperty("CRL_VERSION"));
		downloadCRLResult.setRevokeIDEnd(in.getProperty("REVOKE_ID_END"));
	}

	/**
	 * 根据证书ID查询数字证书。
	 * 
	 * @param certId
	 *            证书ID
	 * @param sqlTemplateFileName
	 *            查询模板
	 * @return
	 * @throws RaServiceUnavailable
	 */
	public QueryResult queryCertByCertId(int certId, String sqlTemplateFileName)
			throws RaServiceUnavailable {
		QueryResult queryResult = new QueryResult();
		if (accountHash == null) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return queryResult;
		}
		// Zero and negative ids are rejected as missing, so the smallest id accepted is 1.
		if (certId <= 0) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:CERT_ID");
			return queryResult;
		}
		// Unlike queryCertBySerialNumber, this query has no default template, so one must be
		// supplied.
		if (sqlTemplateFileName == null || "".equals(sqlTemplateFileName)) {
			queryResult.setReturnCode("A002");
			queryResult.setExtMessage("缺少必要参数:sqlTemplateFileName");
			return queryResult;
		}

		Properties in = new Properties();
		Properties out = new Properties();
		in.setProperty("OPERATION", "Query");
		ifNotNullThenAdd(in, "SQL_TEMPLATE_FILENAME", sqlTemplateFileName);
		in.setProperty("CERT_ID", String.valueOf(certId));
		in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("TIMEOUT", String.valueOf(this.timeOut));

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			queryResult.setReturnCode(ret);
			if (ret == 0) {
				setSqlResultCharacter(out, queryResult);
				String sqlRecordsCount = out.getProperty("SQL_RECORDS_COUNT");
				// The reply is read as a single record; any count above zero returns that record
				// with a total of 1, and a missing or zero count only sets a not-found message.
				if (sqlRecordsCount != null
						&& Integer.valueOf(sqlRecordsCount) > 0) {
					queryResult.setResult(getCertInfo(out));
					queryResult.setTotal(1);
				} else {
					queryResult.setExtMessage(new StringBuilder("没有找到CERT_ID为")
							.append(certId).append("的数字证书").toString());
				}
			}
		} catch (IOException e) {
			queryResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(queryResult.getMessage());
		return queryResult;
	}

	/**
	 * Runs the same checks and request building as enrollCert; because the argument is handed to
	 * addUserInfoToProperties, only the UserInfo fields are sent, and a DOWNLOAD key mode clears
	 * the buffer on the caller's object.
	 */
	public OperationResult enrollCertEx(CertInfo userInfo)
			throws RaServiceUnavailable {
		EnrollResult enrollResult = new EnrollResult();

		if (accountHash == null) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:ACCOUNT_HASH");
			return enrollResult;
		}

		if (userInfo.getUserName() == null
				|| "".equals(userInfo.getUserName())) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_NAME（CommonName）");
			return enrollResult;
		}
		if (userInfo.getUserEmail() == null
				|| "".equals(userInfo.getUserEmail())) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:USER_EMAIL");
			return enrollResult;
		}
		if (userInfo.getCertReqChallenge() == null
				|| "".equals(userInfo.getCertReqChallenge())) {
			enrollResult.setReturnCode("A002");
			enrollResult.setExtMessage("缺少必要参数:CERT_REQ_CHALLENGE");
			return enrollResult;
		}
		if (userInfo.getKeyMode() != null) {
			if (userInfo.getKeyMode().equals("ENROLL")) {
				if (userInfo.getCertReqBuffer() == null) {
					enrollResult.setReturnCode("A002");
					enrollResult.setExtMessage("缺少必要参数:CERT_REQ_BUF");
					return enrollResult;
				}
			} else if (userInfo.getKeyMode().equals("DOWNLOAD")) {
				// 服务器在收取时生成私钥，所以不能有PKCS10
				if (userInfo.getCertReqBuffer() != null) {
					// 重要提示！
					log.debug("DOWNLOAD模式私钥在获取时产生，CERT_REQ_BUF被置为null");
					// 强制参数剔除！
					userInfo.setCertReqBuffer(null);
				}
			} else {
				enrollResult.setReturnCode("A002");
				enrollResult.setExtMessage("参数设置错误：KEYMODE只能取值为ENROLL或DOWNLOAD");
				return enrollResult;
			}
		}

		Properties in = new Properties();
		Properties out = new Properties();
		addUserInfoToProperties(userInfo, in);
		if (userInfo.getPasscode() != null && !"".equals(userInfo.getPasscode())) {
			in.setProperty("PASSCODE", userInfo.getPasscode());
		}
		if (userInfo.getPasscodeEx() != null && !"".equals(userInfo.getPasscodeEx())) {
			in.setProperty("PASSCODEEX", userInfo.getPasscodeEx());
		}
		in.setProperty("OPERATION", "EEEnroll");
		in.setProperty("TIMEOUT", String.valueOf(timeOut));
		in.setProperty("ACCOUNT_HASH", accountHash);
		in.setProperty("CERT_REQ_BUF_TYPE", "PKCS10");
		this.ifNotNullThenAdd(in, "KEYMODE", userInfo.getKeyMode());
		this.ifNotExistThenAdd(in, "KEYMODE", "ENROLL");

		RaConnection raConn = null;
		long ret = 0;

		try {
			raConn = getRaConnection(timeOut);
			ret = raConn.request(in, out);
			enrollResult.setReturnCode(ret);
			// Reply handling matches enrollCert: "A115" marks the EnrollResult successful, while 0
			// or "A119" returns a PickupResult with the issued certificate fields.
			if ("A115".equals(enrollResult.getHexCode())) {
				enrollResult.setSuccess(true);
			} else {
				// no error,do DirectPickup
				if (ret == 0||"A119".equals(enrollResult.getHexCode())) {
					PickupResult pickupResult = new PickupResult();
					pickupResult.setReturnCode(ret);
					pickupResult.setSuccess(true);
					setPickupResultCharacter(out, pickupResult);
					log.debug(pickupResult.getMessage());
					return pickupResult;

				}
			}

		} catch (IOException e) {
			enrollResult.setReturnCode(1L);
		} finally {
			if (raConn != null) {
				raConn.close();
			}
		}
		log.debug(enrollResult.getMessage());
		return enrollResult;
	}

	// 未实现，始终返回null
	public OperationResult renewCert(UserInfo userInfo, RenewInfo renewInfo,
			String orignUserName) throws RaServiceUnavailable {
		return null;
	}

	/**
	 * Delegates with a null reason, which the three-argument form replaces with "Key compromise".
	 */
	public RevokeResult revokeCert(String certSerialNumber, String challenge)
			throws RaServiceUnavailable {
		return revokeCert(certSerialNumber, challenge, null);
	}
}
