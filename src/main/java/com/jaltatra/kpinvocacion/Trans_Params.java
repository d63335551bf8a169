package com.jaltatra.kpinvocacion;

// Clase utilizada para almacenar propiedades utilizadas durante una transacción
// Nota: Algunas propiedades/campos no se utilizan para todas los tipos de transacciones
public class Trans_Params {

    /**
     * Defaults: strings are null except tokenECR, which is empty. processOnline and showMessages
     * are true, the other booleans false, and the amounts and ids 0.
     */
    public Trans_Params(){

    }

    // region Configuración para las transacciones

    // TokenECR, típicamente es el no. de terminal
    public String tokenECR = "";

    // Activar envió de transacción a red (para otros medios que no sea EMV/Banda magnética)
    public boolean processOnline = true;

    // Notificar/Mostrar mensajes en consola/log para trazar el avance/progreso de la transacción
    public boolean showMessages = true;

    // endregion

    // region Campos utilizados en transacción

    public long montoBase;
    /**
     * Kept only for older callers. New code should fill the separate amounts montoTAX1 to
     * montoTAX4.
     */
    @Deprecated
    public long montoTAX;
    public long montoTAX1;
    public long montoTAX2;
    public long montoTAX3;
    public long montoTAX4;

    /**
     * A tip kept apart from montoBase and the tax amounts.
     */
    public long montoTIP;

    //para mastercard -> primeras cuatro o ultimas cuatro
    public String ultimosCuatro;

    // Número de boleta (para pagos de servicios con boleta)
    public String NroBoleta;

    public String stan;

    // Fecha de checkout o reserva (para transacciones de hotel)
    public String numeroReserva;

    // No. de plan de puntos / millas que utilizará en la compra (mastercard)
    // Nota: La compra debe ser sin impuestos (se ignoran los montos enviados)
    public String planPuntos;

    // Numero de cuotas del plan seleccionado
    public String plazo;

    // Nombre de Usuario para agregar como referencia en pre-auth y check out (ver check in)
    public String user;

    // Correo de cliente (Para ser utilizado como parte de lo hash)
    public String email;

    // Telefono de cliente (Para ser utilizado como parte de lo hash)
    public String phone;

    // Número de recibo SRV (para reverso de coimpras)
    public String recibo;

    // Indicar al procesador que puede utilizar el mismo número de tarjeta de alguna operción previa
    public boolean utilizarMismaTarjeta;

    public String password;
    // Es un valor fijo: usado para generar el hash usado para comparar si los datos fueron modificados en el texto plano
    public String hash;
    // Deviceid (si no es especificado busca en la base del servicio comercios/dispositivos por deviceid default)
    public String deviceID;
    // Token generado por la operación de check-In, para ser utilizado en el check-out para asociar a preauth
    public String TokenID;

    // Password (SrvRest gestión de clave)
    public String checkIn_Password;

    // endregion

    // region Variables
    private int acquirerId;
    /**
     * acquirerId and merchantId can only be reached through these accessors. They stay 0 until
     * set.
     */
    public int getAcquirerId() {
        return acquirerId;
    }

    public void setAcquirerId(int acquirerId) {
        this.acquirerId = acquirerId;
    }

    private int merchantId;

    public int getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(int merchantId) {
        this.merchantId = merchantId;
    }


    // endregion
}
