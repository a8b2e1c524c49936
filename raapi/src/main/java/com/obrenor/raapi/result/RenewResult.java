package com.obrenor.raapi.result;

/**
 * The status of a renewal that gives no certificate; a renewal that does gives a PickupResult.
 */
public class RenewResult extends OperationResult {
}
