package com.zalnotec.instore.util.io.pos

/**
 * EMV common tags and their hex tag identifiers.
 */
enum class EmvTag(val tag: String) {
    /**
     * Each tag is the whole identifier as uppercase hex text. A first byte whose low five bits are
     * all set, as 0x9F or 0x5F, takes a second byte, so "9F02" is two bytes and "57" is one.
     */
    TRACK_2_EQUIVALENT_DATA("57"),
    PAN("5A"),
    APPLICATION_PREFERRED_NAME("9F12"),
    APPLICATION_LABEL("50"),
    APPLICATION_INTERCHANGE_PROFILE("82"),
    TERMINAL_VERIFICATION_RESULTS("95"),
    TRANSACTION_DATE("9A"),
    TRANSACTION_STATUS_INFORMATION("9B"),
    TRANSACTION_TYPE("9C"),
    APPLICATION_EXPIRATION_DATE("5F24"),
    TRANSACTION_CURRENCY_CODE("5F2A"),
    AMOUNT_AUTHORIZED("9F02"),
    APPLICATION_IDENTIFIER_FOR_TERMINAL("9F06"),
    APPLICATION_USAGE_CONTROL("9F07"),
    APPLICATION_VERSION_NUMBER_FOR_CARD("9F08"),
    APPLICATION_VERSION_NUMBER_FOR_GTERMINAL("9F09"),
    ISSUER_ACTION_CODE_DEFAULT("9F0D"),
    ISSUER_ACTION_CODE_DENIAL("9F0E"),
    ISSUER_ACTION_CODE_ONLINE("9F0F"),
    ISSUER_APPLICATION_DATA("9F10"),
    TERMINAL_COUNTRY_CODE("9F1A"),
    APPLICATION_CRYPTOGRAM("9F26"),
    CRYPTOGRAM_INFORMATION_DATA("9F27"),
    TERMINAL_CAPABILITIES("9F33"),
    CARDHOLDER_VERIFICATION_METHOD_RESULTS("9F34"),
    TERMINAL_TYPE("9F35"),
    APPLICATION_TRANSACTION_COUNTER("9F36"),
    UNPREDICTABLE_NUMBER("9F37"),
    ADDITIONAL_TERMINAL_CAPABILITIES("9F40"),
    /**
     * Declaration order does not follow tag value: 9F21 comes after 9F40, so ordinal and values()
     * order cannot be used to sort by tag.
     */
    TRANSACTION_TIME("9F21"),
    TRANSACTION_SEQUENCE_COUNTER("9F41"),
    /**
     * Lookups by tag text must match these uppercase strings exactly, since "9f02" is not equal to
     * AMOUNT_AUTHORIZED's tag.
     */
    APPLICATION_EFFECTIVE_DATE("5F25"),
    /**
     * "ADF Name, All ADF Names supported by the card, denoting the current application"
     */
    ADF_NAME("4F"),
    /**
     * "A unique number of the device which allows POS terminal to change the keys without changing the device"
     */
    INTERFACE_DEVICE_SERIAL_NUMBER("9F1E"),
    /**
     * "Service Code defined in Track 1 and Track 2, if the transaction is magnetic stripe based,
     * used to identify the card service."
     */
    SERVICE_CODE("5F30"),
    /**
     * "CTC Limit (International), Defines the CTC limit on continuous offline
     * international transactions."
     */
    CONSECUTIVE_TRANSACTION_COUNTER_INTERNATIONAL_LIMIT("9F53"),
    /**
     * "Customer Exclusive Data, Data exclusively for customer, passed through from terminal to host (optional)"
     */
    CUSTOMER_EXCLUSIVE_DATA("9F7C"),
    /**
     * "Application Primary Account Number (PAN) Sequence Number, distinguishes applications
     * with the same PAN."
     */
    PAN_SEQUENCE_NUMBER("5F34"),
    /**
     * "DF Name, denoting the current application"
     */
    DEDICATED_FILE_NAME("84"),
    /**
     * "POS Entry Mode used by the POS, the value indicates the way in which the PAN was entered into the POS.
     * (optional)"
     */
    POS_ENTRY_MODE("9F39"),
    /**
     * "Card Verification Code -  Track 1 results of the second GENERATE AC command for the parsing of dynamic
     * CVV, which is the result of the CVV calculation with user data dynamic parameters from Track 1 equivalent data."
     */
    CVC3_TRACK1("9F60"),
    /**
     * "Card Verification Code - Track 2 results of the second GENERATE AC command for the parsing of dynamic
     * CVV, which is the result of the CVV calculation with user data dynamic parameters from Track 2 equivalent data."
     */
    CVC3_TRACK2("9F61"),
    /**
     * "Terminal Transaction Qualifiers"
     */
    TERMINAL_TRANSACTION_QUALIFIERS("9F66"),
    /**
     * "Magstripe Version Number contains the byte offset from the application data within the MSD."
     */
    MSD_OFFSET("9F67"),
    /**
     * "Third Party Data, Contains data as defined by the payment terminal manufacturer.  Tag passes
     * through unmodified to the MSD Online Service and is returned back to the MSD."
     */
    THIRD_PARTY_DATA("9F6E"),
    /**
     * "Amount Other (Numeric)"
     */
    AMOUNT_OTHER("9F03"),
    /**
     * "Cardholder Name"
     */
    CARDHOLDER_NAME("5F20"),
    /**
     * "Cardholder Name Extended, Extended to 45 bytes (optional)"
     */
    CARDHOLDER_NAME_EXTENDED("9F0B");
}
