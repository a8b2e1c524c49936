package com.obrenor.raapi.result;

/**
 * The certificate data returned by a resumption: the same fields as a suspension's.
 */
public class UnSuspendResult extends SuspendResult {
}
