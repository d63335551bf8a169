/*
 * Serializable card application, authorization and copy-type details; all five fields are non-null
 * strings.
 */
package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

@Serializable
data class CardFooter(
    val applicationId: String,
    val applicationPreferredName: String,
    val authorizationCode: String,
    val paymentFacilitator: String,
    val copyType: String
)
