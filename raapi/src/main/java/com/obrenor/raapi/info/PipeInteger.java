/*
 * Mutable int holder. RaConnection's multi-record request stores the parsed total in it, and it
 * stays 0 when the reply has no total key.
 */
package com.obrenor.raapi.info;

/**
 * An int that a callee sets for its caller, such as the total of a query.
 */
public class PipeInteger {

	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
