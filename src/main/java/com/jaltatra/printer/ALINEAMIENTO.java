package com.jaltatra.printer;

/**
 * Alignment of a receipt line; ReceiptLine switches on the ordinal.
 */
public enum ALINEAMIENTO {
    IZQUIERDA,
    CENTRO,
    DERECHA,
}
