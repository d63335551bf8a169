// Stand-in for MagTek's mtlib SDK (not served by any registry here): the reader's EMV transaction.
package com.magtek.mobile.android.mtlib;

public interface IMTEMV {
    int startTransaction(byte timeLimit, byte cardType, byte option, byte[] amount, byte transactionType,
                         byte[] cashBack, byte[] currencyCode, byte reportingOption);
    int cancelTransaction();
    int setAcquirerResponse(byte[] response);
    int setUserSelectionResult(byte status, byte selection);
}
