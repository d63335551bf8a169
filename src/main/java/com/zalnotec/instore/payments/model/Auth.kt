/*
 * Serializable credentials passed to authenticate, and every field may be null.
 */
package com.zalnotec.instore.payments.model

import kotlinx.serialization.Serializable

@Serializable data class Auth(val affiliateKey: String?, val authToken: String?, val apiUrl: String?)
