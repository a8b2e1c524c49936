/*
 * Checked exception carrying only a message, declared by every RaCertManager operation.
 */
package com.obrenor.raapi.exception;

/**
 * 没有可用的RA服务。
 */
public class RaServiceUnavailable extends Exception {

	public RaServiceUnavailable(String message) {
		super(message);
	}
}
