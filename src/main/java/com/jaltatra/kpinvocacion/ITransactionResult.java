package com.jaltatra.kpinvocacion;

import android.content.Intent;

/**
 * Implemented by the caller to receive the finished transaction's Intent.
 */
public interface ITransactionResult {
    // Al completar una transacción, este método será llamado
    // Se le pasara en el parámetro un objeto de tipo "Intent"
    void onFinished(Intent data);
}
