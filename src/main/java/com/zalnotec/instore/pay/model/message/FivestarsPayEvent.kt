package com.zalnotec.instore.pay.model.message

import kotlinx.serialization.Serializable

sealed class FivestarsPayEvent {

    /**
     * Abort an in-progress transaction.
     */
    object AbortTransaction : FivestarsPayEvent()

    /**
     * Apply a reward in the flow.
     *
     * @param perkShortName Perk shortName
     * @param pointCost Number of points the perk costs
     */
    @Serializable
    data class ApplyReward(
        val perkShortName: String,
        val pointCost: Long,
    ) : FivestarsPayEvent()

    /**
     * Event indicating that the payment was already processed by the POS.
     *
     * @param paymentType a type of payment. Must be one of [PaymentType] values (required & non-nullable).
     * @param transactionAmount amount in cents (required & non-nullable) representing the subtotal of the transaction. Should not exceed [Long.MAX_VALUE].
     * @param tipAmount amount in cents representing the tip. Can be 0. Should not exceed [Long.MAX_VALUE].
     * @param cashTendered amount in cents. Only relevant for Cash transactions. Should not exceed [Long.MAX_VALUE].
     * @param isCashDiscountEnabled whether Cash Discount Pricing is enabled on this transaction
     * @param cashDiscountRate Cash Discount rate in basis points (30% is represented as 3000 in basis points).
     *                         Should not exceed [Int.MAX_VALUE].
     *                         Relevant only if [isCashDiscountEnabled] is true.
     * @param cdAdjustmentRate CD Adjustment rate in basis points. Similar to [cashDiscountRate].
     * @param cashDiscountValue pre-calculated value of the cash discount. Should not exceed [Long.MAX_VALUE].
     * @param cdAdjustmentValue pre-calculated value of the CD adjustment. Should not exceed [Long.MAX_VALUE].
     */
    @Serializable
    data class CompletePayment(
        val paymentType: PaymentType,
        val transactionAmount: Long,
        val tipAmount: Long,
        val cashTendered: Long,
        val isCashDiscountEnabled: Boolean,
        val cashDiscountRate: Int,
        val cdAdjustmentRate: Int,
        val cashDiscountValue: Long,
        val cdAdjustmentValue: Long,
    ) : FivestarsPayEvent()

    /**
     * Complete a refund transaction.
     */
    object CompleteRefund : FivestarsPayEvent()

    /**
     * Activate the library
     */
    object Activate : FivestarsPayEvent()

    /**
     * Deactivate the library
     */
    object Deactivate : FivestarsPayEvent()

    /**
     * Login with the given context (user and/or device)
     *
     * @param info LoginInfo
     */
    @Serializable
    data class LoggedIn(
        val info: LoginInfo,
    ) : FivestarsPayEvent()

    /**
     * Authenticate using an existing JWT token
     *
     * @param jwtToken A string representing the JWT token to use for authentication
     */
    @Serializable
    data class AuthJwtToken(
        val jwtToken: String,
    ) : FivestarsPayEvent()

    /**
     * Update the session data
     *
     * @param info session information
     */
    @Serializable
    data class UpdateSession(
        val info: SessionInfo,
    ) : FivestarsPayEvent()

    /**
     * Indicate that the module has to be restarted from inside the flow.
     */
    object Restart : FivestarsPayEvent()

    /**
     * Indicate that the settings screen needs to be shown from inside the flow.
     */
    object OpenSettings : FivestarsPayEvent()

    /**
     * Inject the features as a map of [Key: feature name, Value: feature flag].
     *
     * @param features map of features to enable/disable
     */
    @Serializable
    data class Features(
        val features: Map<String, Boolean>,
    ) : FivestarsPayEvent()

    /**
     * Set or clear the current customer.
     *
     * @param customer associated customer.
     *                 Pass `null` to clear previously set customer
     */
    @Serializable
    data class SetCustomer(
        val customer: Customer?,
    ) : FivestarsPayEvent()

    /**
     * Event indicating that the early check-in flow was shown
     */
    object EarlyCheckinStart : FivestarsPayEvent()

    /**
     * Event indicating that the early check-in flow was finished
     */
    object EarlyCheckinEnd : FivestarsPayEvent()

    /**
     * Event indicating that no reward was selected during early check-in flow
     */
    object EarlyCheckinRewardAborted : FivestarsPayEvent()

    /**
     * Event containing the data of a reward selected during early check-in flow
     *
     * @param perkShortName The short name of the perk reward
     * @param pointCost The cost of the selected perk
     */
    @Serializable
    data class EarlyCheckinRewardSelected(
        val perkShortName: String,
        val pointCost: Long,
    ) : FivestarsPayEvent()

    /**
     * Event indicating that the early check-in flow was skipped and will continue with the payment flow
     */
    object EarlyCheckinSkipAndPay : FivestarsPayEvent()

    /**
     * Register a callback to be invoked whenever a device is paired.
     */
    object RegisterGetPairedDeviceCallback : FivestarsPayEvent()

    /**
     * Event carrying the paired device data
     */
    @Serializable
    data class SetPairedDevice(
        val pairedDevice: PairedDevice?,
    ) : FivestarsPayEvent()
}
