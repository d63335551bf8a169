package com.zalnotec.instore.receiptprinter.model

import kotlinx.serialization.Serializable

/**
 * This class represents all the details of a footer on a receipt.
 */
@Serializable
data class Footer(val copyType: String)
