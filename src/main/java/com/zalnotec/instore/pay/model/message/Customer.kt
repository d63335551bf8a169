/*
 * A serializable customer record: phone and Long points are required, while name may be null.
 */
package com.zalnotec.instore.pay.model.message

import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val name: String?,
    val phone: String,
    val points: Long
)
