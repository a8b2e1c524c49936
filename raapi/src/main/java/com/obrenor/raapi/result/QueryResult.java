/*
 * Holds the certificates a query found. There is a single result for a lookup by serial or id, or
 * a page of results plus the total across all pages. The paging counters come on top of the SQL
 * values in SqlResult.
 */
package com.obrenor.raapi.result;

import com.obrenor.raapi.info.CertInfo;

import java.util.Vector;

/**
 * The certificates found by a query: one result, or a page of results with the total.
 */
public class QueryResult extends SqlResult {

	private int pageSize;

	private CertInfo result;

	/**
	 * A raw Vector. The test casts each element to CertInfo.
	 */
	private Vector results;

	/**
	 * Counts every match, not only this page. In the test a query with two matches and pages of
	 * one gives total 2 and a results size of 1.
	 */
	private int total;

	public int getPageSize() {
		return pageSize;
	}

	public CertInfo getResult() {
		return result;
	}

	public Vector getResults() {
		return results;
	}

	public int getTotal() {
		return total;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setResult(CertInfo result) {
		this.result = result;
	}

	public void setResults(Vector results) {
		this.results = results;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
