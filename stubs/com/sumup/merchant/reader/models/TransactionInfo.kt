// Stand-in for the SumUp merchant SDK (not served by any registry here): what a finished
// transaction reports.
package com.sumup.merchant.reader.models

import android.os.Parcel
import android.os.Parcelable

class TransactionInfo(
    val foreignTransactionId: String?,
    val amount: Double?,
    val vatAmount: Double?,
    val tipAmount: Double?,
    val card: Card?,
) : Parcelable {
    class Card(val last4Digits: String?, val type: String?)

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(foreignTransactionId)
        dest.writeValue(amount)
        dest.writeValue(vatAmount)
        dest.writeValue(tipAmount)
        dest.writeString(card?.last4Digits)
        dest.writeString(card?.type)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<TransactionInfo> {
            override fun createFromParcel(source: Parcel) = TransactionInfo(
                source.readString(),
                source.readValue(Double::class.java.classLoader) as Double?,
                source.readValue(Double::class.java.classLoader) as Double?,
                source.readValue(Double::class.java.classLoader) as Double?,
                Card(source.readString(), source.readString()),
            )

            override fun newArray(size: Int) = arrayOfNulls<TransactionInfo>(size)
        }
    }
}
