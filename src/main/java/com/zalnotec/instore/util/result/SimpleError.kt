/*
 * Error with a fixed message whose equality and hash code depend only on that message.
 */
package com.zalnotec.instore.util.result

class SimpleError(override val message: String) : BaseError(message) {

    override fun equals(other: Any?): Boolean {
        return if(other is SimpleError) {
            return other.message == this.message
        } else {
            // Any object that is not a SimpleError falls back to BaseError's identity-based
            // equality.
            super.equals(other)
        }
    }

    override fun hashCode() = message.hashCode()
}
