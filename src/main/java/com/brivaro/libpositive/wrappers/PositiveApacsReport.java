package com.brivaro.libpositive.wrappers;

/**
 * Reconciliation figures of an APACS report, read from the service's JSON with Gson.
 */
public class PositiveApacsReport {
}
