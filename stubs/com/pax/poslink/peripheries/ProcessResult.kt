// Stand-in for the PAX POSLink SDK (not served by any registry here): a peripheral's error.
package com.pax.poslink.peripheries

class ProcessResult(val code: String, val message: String)
