// Stand-in for the SumUp merchant SDK (not served by any registry here): a merchant's sign-in.
package com.sumup.merchant.reader.api

class SumUpLogin private constructor(val affiliateKey: String, val accessToken: String?) {
    class Builder(private val affiliateKey: String) {
        private var accessToken: String? = null

        fun accessToken(token: String?) = apply { accessToken = token }

        fun build() = SumUpLogin(affiliateKey, accessToken)
    }

    companion object {
        @JvmStatic
        fun builder(affiliateKey: String) = Builder(affiliateKey)
    }
}
