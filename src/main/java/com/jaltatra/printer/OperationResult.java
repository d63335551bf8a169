package com.jaltatra.printer;

/**
 * The outcome of a printer operation.
 */
public class OperationResult {
}
