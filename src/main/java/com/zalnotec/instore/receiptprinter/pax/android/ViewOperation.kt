/*
 * Holds one view change, looked up by id: new text, or hiding the view or its parent.
 */
package com.zalnotec.instore.receiptprinter.pax.android

data class ViewOperation(val textId: Int, val text: String?, val parentId: Int? = null, val isGone: Boolean = false) {

}
