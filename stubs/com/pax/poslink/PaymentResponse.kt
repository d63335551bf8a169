// Stand-in for the PAX POSLink SDK (not served by any registry here): a payment response's fields.
package com.pax.poslink

class PaymentResponse {
    @JvmField var ResultCode = ""
    @JvmField var ResultTxt = ""
    @JvmField var AuthCode = ""
    @JvmField var RefNum = ""
    @JvmField var ApprovedAmount = ""
    @JvmField var ApprovedTaxAmount = ""
    @JvmField var ApprovedTipAmount = ""
    @JvmField var BogusAccountNum = ""
    @JvmField var CardType = ""
}
