// Stand-in for the PAX POSLink SDK (not served by any registry here): a payment request's fields.
package com.pax.poslink

class PaymentRequest {
    @JvmField var TenderType = 0
    @JvmField var TransType = 0
    @JvmField var Amount = ""
    @JvmField var TipAmt = ""
    @JvmField var TaxAmt = ""
    @JvmField var InvNum = ""
    @JvmField var OrigRefNum: String? = null
    @JvmField var ECRRefNum = ""
    @JvmField val TransactionBehavior = Behavior()

    class Behavior {
        @JvmField var ForceDuplicate = ""
    }
}
