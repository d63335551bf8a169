package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

/**
 * This represents discrete details of a header on a receipt.
 */
@Serializable
data class Header(
  val businessName: String,
  val addressLine1: String,
  val addressLine2: String?,
  val phoneNumber: String,
  val city: String,
  val state: String,
  val postalCode: String,
  val country: String,
  val transactionDate: String,
  val transactionTime: String,
  val terminalNumber: String
)
