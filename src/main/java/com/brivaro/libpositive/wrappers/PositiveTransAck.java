/*
 * Holds the acknowledgement of a created transaction: its type, uti and three amounts, all of
 * which have setters. responseOverride is the only field that also has a getter. Unset strings
 * stay null and unset amounts stay 0.
 */
package com.brivaro.libpositive.wrappers;

/**
 * The service's acknowledgement that a transaction was created.
 */
public class PositiveTransAck {
    private String transType;
    private String uti;
    /**
     * The amounts here are longs, whereas cbAmount and gratuityAmount in PositiveTransEvent are
     * ints.
     */
    private long amountTrans;
    private long amountGratuity;
    private long amountCashback;
    private String responseOverride;

    public void setTransType(String transType) { this.transType = transType; }
    public void setUti(String uti) { this.uti = uti; }
    public void setAmountTrans(long amountTrans) { this.amountTrans = amountTrans; }
    public void setAmountGratuity(long amountGratuity) { this.amountGratuity = amountGratuity; }
    public void setAmountCashback(long amountCashback) { this.amountCashback = amountCashback; }
    public String getResponseOverride() { return responseOverride; }
    public void setResponseOverride(String responseOverride) { this.responseOverride = responseOverride; }
}
