package com.jaltatra.kpinvocacion;

/**
 * No constructor logic: every String stays null and both codes stay 0 until assigned.
 */
public class Trans_Results {
    // region Campos resultantes de la transacción

    public String RespCode;
    public String NumeroAutorizacion;
    public String PanMasked;
    public String Stan;

    public String MensajeRespuesta;

    // Número de tokenECR ingresado como parámetro
    public String TokenECR;

    // Token generado por la operación de check-In, para ser utilizado en el check-out para asociar a preauth
    public String TokenID;


    // region Referencias (filtros tentativos)
    /*
    Objetivos:
    - Mantener trazabilidad de transacción completa.
    - Filtrar transacciones por diferentes campos (filtros agrupadas por rubros y campos específicos)
    - Definir filtros público (campos, llenado e interpretación de campo)

    Ref1 -> UID (para reversos/anulaciones: TokenECR)

    Ref2 -> MID, TID, STAN, RECIBO

    Ref3 -> Boleta, DATA_FLUJO

    Ref4 -> NroPlan, Token Aplicacion EMV (AID), PANMASKED(masked parcial)
     */

    public String Ref1;
    /**
     * Ref2 to Ref4 may each carry several values packed together, following the layout above.
     */
    public String Ref2;
    public String Ref3;
    public String Ref4;

    // endregion

    // endregion

    // region Campos resutantes utilizados en el resultado de la operación

    public int requestCode;
    /**
     * Both codes are ints, so an unset one reads as 0, not as missing.
     */
    public int resultCode;

    // endregion
}
