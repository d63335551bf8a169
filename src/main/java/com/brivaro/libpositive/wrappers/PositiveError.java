package com.brivaro.libpositive.wrappers;

/**
 * Whether a request was accepted for sending to the Positive service.
 */
public enum PositiveError {
    NO_ERROR,
    INVALID_ARG,
}
