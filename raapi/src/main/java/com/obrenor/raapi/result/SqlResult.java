/*
 * Adds the SQL counters of a query reply to the status in OperationResult.
 */
package com.obrenor.raapi.result;

/**
 * The result of a query, with the SQL values of the reply on top of the status kept by
 * OperationResult.
 */
public class SqlResult extends OperationResult {

	/**
	 * All three SQL values stay as the text received. Nothing here parses them into numbers, so a
	 * caller must do that and handle bad text itself.
	 */
	private String sqlRecordsCount;

	private String sqlRecordsIndex;

	private String sqlScriptRuntime;

	public String getSqlRecordsCount() {
		return sqlRecordsCount;
	}

	public String getSqlRecordsIndex() {
		return sqlRecordsIndex;
	}

	public String getSqlScriptRuntime() {
		return sqlScriptRuntime;
	}

	public void setSqlRecordsCount(String sqlRecordsCount) {
		this.sqlRecordsCount = sqlRecordsCount;
	}

	public void setSqlRecordsIndex(String sqlRecordsIndex) {
		this.sqlRecordsIndex = sqlRecordsIndex;
	}

	public void setSqlScriptRuntime(String sqlScriptRuntime) {
		this.sqlScriptRuntime = sqlScriptRuntime;
	}
}
