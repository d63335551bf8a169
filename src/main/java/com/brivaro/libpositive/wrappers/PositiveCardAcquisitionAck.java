package com.brivaro.libpositive.wrappers;

/**
 * The service's acknowledgement that a card acquisition was created.
 */
public class PositiveCardAcquisitionAck {
    private String uti;
    private long amount;

    public void setUti(String uti) { this.uti = uti; }
    public void setAmount(long amount) { this.amount = amount; }
}
