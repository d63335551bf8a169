// Stand-in for the PAX POSLink SDK (not served by any registry here): a failure of the card slot.
package com.pax.poslink.exceptions

class PaxIccException(message: String) : Exception(message)
