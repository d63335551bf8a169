/*
 * Gives each integer result code a named constant and looks a constant up by its number.
 */
package com.zalnotec.instore.payments.model.providers.sumup

enum class ResultCode(val value: Int) {
    SUCCESSFUL(1),
    ERROR_TRANSACTION_FAILED(2),
    ERROR_GEOLOCATION_REQUIRED(3),
    ERROR_INVALID_PARAM(4),
    ERROR_INVALID_TOKEN(5),
    ERROR_NO_CONNECTIVITY(6),
    ERROR_PERMISSION_DENIED(7),
    ERROR_NOT_LOGGED_IN(8),
    ERROR_DUPLICATE_FOREIGN_TX_ID(9),
    ERROR_INVALID_AFFILIATE_KEY(10),
    ERROR_ALREADY_LOGGED_IN(11),
    ERROR_INVALID_AMOUNT_DECIMALS(12),
    ERROR_API_LEVEL_TOO_LOW(13);

    companion object {
        /**
         * Built once from all constants keyed by value, so from(9) gives
         * ERROR_DUPLICATE_FOREIGN_TX_ID and an unlisted number such as 0 gives null.
         */
        private val map = values().associateBy(ResultCode::value)
        fun from(value: Int): ResultCode? = map[value]
    }
}
