/*
 * Printer contract: adding lines and a logo returns nothing, while printing and paper checks
 * return an OperationResult.
 */
package com.jaltatra.printer;

import android.graphics.Bitmap;

public interface PrinterDevice {

    void addLineaImprimir(String linea, TAMANIO_LETRA size, ALINEAMIENTO align);

    void addLogoHeader(Bitmap image);

    OperationResult imprimirDocumento();

    OperationResult checkPaper();
}
