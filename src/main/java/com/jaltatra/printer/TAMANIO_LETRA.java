package com.jaltatra.printer;

/**
 * Letter size of a receipt line; ReceiptLine switches on the ordinal.
 */
public enum TAMANIO_LETRA {
    NORMAL,
    PEQUENA,
    GRANDE,
}
