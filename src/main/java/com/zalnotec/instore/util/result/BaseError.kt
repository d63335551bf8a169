/*
 * Error type whose message falls back to the class's simple name, then "Error!".
 */
package com.zalnotec.instore.util.result

open class BaseError(message: String? = null) : IError {

    open val message: String = message ?: this::class.simpleName ?: "Error!"

    override fun toString(): String {
        return this.message
    }
}
