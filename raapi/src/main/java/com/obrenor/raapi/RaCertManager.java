/*
 * Declares the operations a client performs against the RA service. Each operation returns a
 * result object from com.obrenor.raapi.result and throws RaServiceUnavailable when no RA service
 * can be used.
 */
package com.obrenor.raapi;

import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.RenewInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.DownloadCAResult;
import com.obrenor.raapi.result.DownloadCRLResult;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;
import com.obrenor.raapi.result.RevokeResult;
import com.obrenor.raapi.result.SuspendResult;
import com.obrenor.raapi.result.UnSuspendResult;

/**
 * RA证书管理器接口：向证书认证机构的RA服务申请、获取、更新、吊销、暂停、恢复和查询证书，
 * 下载CA证书和CRL。
 */
public interface RaCertManager {

	OperationResult enrollCert(UserInfo userInfo) throws RaServiceUnavailable;

	OperationResult enrollCertEx(CertInfo userInfo) throws RaServiceUnavailable;

	PickupResult pickupCert(String certPin) throws RaServiceUnavailable;

	/**
	 * Overload that also sends a challenge and a request buffer with the PIN.
	 */
	PickupResult pickupCert(String certPin, String certReqChallenge,
			String certReqBuf) throws RaServiceUnavailable;

	OperationResult renewCert(RenewInfo renewInfo) throws RaServiceUnavailable;

	/**
	 * Overload that also passes the user's data and a user name alongside the renewal fields.
	 */
	OperationResult renewCert(UserInfo userInfo, RenewInfo renewInfo,
			String orignUserName) throws RaServiceUnavailable;

	RevokeResult revokeCert(String certSerialNumber, String challenge)
			throws RaServiceUnavailable;

	/**
	 * Overload that also sends a revocation reason string.
	 */
	RevokeResult revokeCert(String certSerialNumber, String challenge,
			String reason) throws RaServiceUnavailable;

	SuspendResult suspendCert(String certSerialNumber)
			throws RaServiceUnavailable;

	UnSuspendResult unsuspendCert(String certSerialNumber)
			throws RaServiceUnavailable;

	/**
	 * Both single-certificate queries name a SQL template file that the RA side uses for the
	 * lookup.
	 */
	QueryResult queryCertBySerialNumber(String certSerialNumber,
			String sqlTemplateFileName) throws RaServiceUnavailable;

	QueryResult queryCertByCertId(int certId, String sqlTemplateFileName)
			throws RaServiceUnavailable;

	/**
	 * pageIndex and pageSize select a page. nextResultTag and totalTag name reply keys, the same
	 * roles that RaConnection's multi-record request reads from NEXT_RESULT_TAG and TOTAL_TAG to
	 * split records and read the total.
	 */
	QueryResult queryCerts(UserInfo userInfo, int pageIndex, int pageSize,
			String sqlTemplateFileName, String nextResultTag, String totalTag)
			throws RaServiceUnavailable;

	DownloadCAResult downloadCA() throws RaServiceUnavailable;

	DownloadCRLResult downloadCRL() throws RaServiceUnavailable;
}
