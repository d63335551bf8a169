/*
 * Contract for error types: implementers must supply toString, which Result.Error stores as msg.
 */
package com.zalnotec.instore.util.result

interface IError {
    override fun toString(): String
}
