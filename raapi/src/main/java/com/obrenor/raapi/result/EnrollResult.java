package com.obrenor.raapi.result;

/**
 * The status of a enrolment that gives no certificate; a enrolment that does gives a PickupResult.
 */
public class EnrollResult extends OperationResult {
}
