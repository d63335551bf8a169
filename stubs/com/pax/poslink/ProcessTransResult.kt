// Stand-in for the PAX POSLink SDK (not served by any registry here): how an exchange with the
// terminal ended.
package com.pax.poslink

class ProcessTransResult(
    @JvmField var Code: ProcessTransResultCode = ProcessTransResultCode.OK,
    @JvmField var Msg: String = "",
) {
    enum class ProcessTransResultCode { OK, TimeOut, ERROR }
}
