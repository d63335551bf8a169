/*
 * Wraps a caught exception as an error, reusing its message when it is non-null.
 */
package com.zalnotec.instore.util.result

class CaughtError<E : Exception>(val exception: E) : BaseError(exception.message)
