/*
 * Keeps the status every RA reply shares and is the base of the other result classes. The stored
 * number is the only source for both the hex text and the success flag. setReturnCode derives
 * success, and setSuccess can override it afterwards.
 */
package com.obrenor.raapi.result;

/**
 * The status of an RA operation: the return code, as a long and as hex text such as "A002", whether
 * the operation succeeded, and an extra message.
 */
public class OperationResult {

	private long returnCode;

	private boolean success;

	private String extMessage;

	public long getReturnCode() {
		return returnCode;
	}

	/**
	 * Long.toHexString reads the value as unsigned, unpadded. 0xA002 gives "A002", 0 gives "0" and
	 * -1 gives "FFFFFFFFFFFFFFFF".
	 */
	public String getHexCode() {
		return Long.toHexString(returnCode).toUpperCase();
	}

	public boolean isSuccess() {
		return success;
	}

	public String getExtMessage() {
		return extMessage;
	}

	/**
	 * A zero code means success; any other code means failure until setSuccess says otherwise.
	 */
	public void setReturnCode(long returnCode) {
		this.returnCode = returnCode;
		// Every call resets success, so setSuccess must come after setReturnCode to stick. The
		// test's pending enrolment, code A115 yet isSuccess true, relies on that order.
		this.success = returnCode == 0;
	}

	/**
	 * @param hexCode
	 *            返回码的十六进制形式，如"A002"
	 */
	public void setReturnCode(String hexCode) {
		// Long.parseLong with radix 16 accepts "a002" as well as "A002". It throws
		// NumberFormatException on null or non-hex text.
		setReturnCode(Long.parseLong(hexCode, 16));
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setExtMessage(String extMessage) {
		this.extMessage = extMessage;
	}

	/**
	 * @return 一行可读的结果，如"[A002] 缺少必要参数:ACCOUNT_HASH"
	 */
	public String getMessage() {
		// Code 0xA002 with no extra message gives just "[A002]".
		StringBuilder message = new StringBuilder("[").append(getHexCode()).append("]");
		if (extMessage != null) {
			message.append(" ").append(extMessage);
		}
		return message.toString();
	}
}
