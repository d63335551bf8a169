// Stand-in for the PAX POSLink SDK (not served by any registry here): the answer of a command.
package com.pax.poslink.aidl

fun interface BasePOSLinkCallback<T> {
    fun onFinish(response: T)
}
