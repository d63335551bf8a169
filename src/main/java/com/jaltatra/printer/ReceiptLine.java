package com.jaltatra.printer;

public class ReceiptLine {
    String text;
    int textSize;

    public ReceiptLine(String text, int size) {
        this.text = text;
        this.textSize = size;
    }

    /**
     * The switches use ordinal(), so reordering the TAMANIO_LETRA or ALINEAMIENTO constants
     * changes the output.
     */
    public ReceiptLine(String linea, TAMANIO_LETRA tamanio, ALINEAMIENTO alineacion) {
        String lineaFormateada;

        byte tamanioLetra;
        byte caracteresPorLinea = 32;

        // Tamaño de letra y caracteres por línea según la posición del tamaño en TAMANIO_LETRA
        switch (tamanio.ordinal()) {
            case 1:
                tamanioLetra = 0;
                caracteresPorLinea = 48;
                break;
            case 2:
                tamanioLetra = 2;
                caracteresPorLinea = 16;
                break;
            default:
                tamanioLetra = 1;
                break;
        }

        // 1: centrado, 2: relleno a la izquierda hasta el ancho de línea, resto: sin cambios
        switch (alineacion.ordinal()) {
            case 1:
                // The target width puts the text in the middle. For example, "TOTAL" on a
                // 32-column line gives (32+5)/2 = 18, so 13 spaces come first.
                lineaFormateada = Utilidad.FillStringWith(linea, ' ', (caracteresPorLinea + linea.length()) / 2, true);
                break;
            case 2:
                lineaFormateada = Utilidad.FillStringWith(linea, ' ', caracteresPorLinea, true);
                break;
            default:
                lineaFormateada = linea;
                break;
        }

        this.text = lineaFormateada;
        this.textSize = tamanioLetra;
    }
}
