/*
 * Holds the statuses for one transaction, keyed by uti. Every field is a String and stays null
 * until its setter is called.
 */
package com.brivaro.libpositive.wrappers;

/**
 * The statuses the service holds for a transaction.
 */
public class PositiveStatusFromDbResult {
    private String uti;
    private String statuses;
    private String resultType;
    private String resultError;

    public void setUti(String uti) { this.uti = uti; }
    public void setStatuses(String statuses) { this.statuses = statuses; }
    public void setResultType(String resultType) { this.resultType = resultType; }
    public void setResultError(String resultError) { this.resultError = resultError; }
}
