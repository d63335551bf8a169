package com.zalnotec.instore.kardreader.magtek.common.model

import android.util.Log
import com.zalnotec.instore.kardreader.common.util.parsing.EMVMap

// TODO: move this to the common module
internal data class CardHolderInfo(
    val name: String,
    val iin: String,
    val lastFour: String,
    val expirationDate: String,
    val serviceCode: String,
    val cardType: String? = null
) {
    companion object {
        const val TAG = "CardHolderInfo"

        // TODO: should it really be 12 numbers? // what if it's 13 ? if it's amex do they start with same 6 digits ?
        const val MIN_CC_LENGTH = 12
    }

    /**
     * track2info must hold at least two parts: card number, then the text after "=". A missing
     * DFDF4D tag gives two empty strings and so empty fields.
     */
    private constructor(
        emvTags: EMVMap,
        // name is tag 5F20 (text), exp, iin etc. are all contained in track2 tag (text) as: `ccnumTrack2=expiration=...`
        // service code: 5F30 (hex), card type: DFDF52 (hex)
        track2info: List<String>
    ) : this(
        name = emvTags["5F20"]?.text ?: "",
        iin = iinOf(track2info[0]),
        lastFour = lastFourOf(track2info[0]),
        expirationDate = expiryOf(track2info[1]),
        serviceCode = emvTags["5F30"]?.hex ?: "",
        cardType = emvTags["DFDF52"]?.hex
    )

    constructor(
        emvTags: EMVMap
    ) : this(
        emvTags = emvTags,
        track2info = track2info(emvTags)
    )

    /**
     * An empty service code counts as not chip enabled.
     */
    fun chipEnabled() = serviceCode.startsWith("2") || serviceCode.startsWith("6")
}

//region Helper functions

// Split the track2 text (tag DFDF4D) into card number and the rest
private inline fun track2info(
    emvTags: EMVMap
): List<String> = emvTags["DFDF4D"]?.text?.split("=") ?: listOf("", "")

// Get the IIN from the track2 information of the card
private inline fun iinOf(track2: String): String = track2
    // Drop the initial `;` char
    .drop(1)
    .apply {
        // Length is counted after dropping ";". Under 12 digits, the return leaves iinOf with "".
        // For example, ";4111111111111111" gives "411111".
        if (length < CardHolderInfo.MIN_CC_LENGTH) {
            Log.w(
                CardHolderInfo.TAG,
                "Invalid (too short) credit card number detected"
            )
            return ""
        }
    }
    // Take the first 6 digits as IIN
    .take(6)

// Get the LastFour from the track2 information of the card
private inline fun lastFourOf(track2: String): String = track2
    // Drop the initial `;` char
    .drop(1)
    .apply {
        // This uses the same threshold but does not log. ";4111111111111111" gives "1111".
        if (length < CardHolderInfo.MIN_CC_LENGTH) {
            return ""
        }
    }
    // Take the last four digits
    .takeLast(4)

// Get the Expiration Date from the track2 information of the card
private inline fun expiryOf(track2other: String): String = track2other
    // Take the 4 first digits as expiration date
    .apply {
        // Exactly 4 characters is rejected too, so at least 5 are needed. "2512101" gives "2512".
        if (length <= 4) {
            Log.w(
                CardHolderInfo.TAG,
                "Invalid (too short) expiry date detected"
            )
            return ""
        }
    }
    .take(4)

//endregion
