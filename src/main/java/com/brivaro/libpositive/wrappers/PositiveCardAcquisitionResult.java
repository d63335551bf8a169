/*
 * Holds the outcome of a card acquisition: card data (PAN, expiry, scheme, type, token), terminal
 * and software identifiers, and error fields, all filled through setters. getJSONObject turns the
 * populated object into a JSONObject by serialising it with Gson and then reshapes the keys for
 * output.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONObject;

public class PositiveCardAcquisitionResult {

    String cardPan;
    String cardExpiryDate;
    String cardScheme;
    String cardType;
    String cardToken;
    String UTI;
    String terminalId;
    String softwareVersion;
    String errorText;
    String errorCode;
    PositiveError error;
    /**
     * Set through setCardAcquisitionDetails; it is stripped from the JSON output, so it is only
     * readable through the getter.
     */
    boolean cardAcquisitionDetails = false;

    public void setCardAcquisitionDetails(final boolean cardAcquisitionDetails) {
        this.cardAcquisitionDetails = cardAcquisitionDetails;
    }

    public void setCardExpiryDate(final String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public void setCardPan(final String cardPan) {
        this.cardPan = cardPan;
    }

    public void setCardScheme(final String cardScheme) {
        this.cardScheme = cardScheme;
    }

    public void setCardToken(final String cardToken) {
        this.cardToken = cardToken;
    }

    public void setCardType(final String cardType) {
        this.cardType = cardType;
    }

    public void setError(final PositiveError error) {
        this.error = error;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(final String errorText) {
        this.errorText = errorText;
    }

    public void setSoftwareVersion(final String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setTerminalId(final String terminalId) {
        this.terminalId = terminalId;
    }

    public void setUTI(final String UTI) {
        this.UTI = UTI;
    }

    public PositiveCardAcquisitionResult() {

    }

    public boolean isCardAcquisitionDetails() {
        return cardAcquisitionDetails;
    }

    public String getUTI() {
        return UTI;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getCardPan() {
        return cardPan;
    }

    public String getCardExpiryDate() {
        return cardExpiryDate;
    }

    public String getCardScheme() {
        return cardScheme;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardToken() {
        return cardToken;
    }

    public PositiveError getError() {
        return error;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Gson names keys after the fields and by default leaves out null fields, so only populated
     * values appear; error is serialised by Gson along with the rest.
     */
    public JSONObject getJSONObject() {
        try {
            JSONObject j = new JSONObject(new Gson().toJson(this, PositiveCardAcquisitionResult.class));

            // A boolean field is never null, so this key is always written and has to be removed
            // here to keep it out of the output.
            if (j.has("cardAcquisitionDetails"))
                j.remove("cardAcquisitionDetails");

            // Renames the key to lower case, so {"UTI":"123"} becomes {"uti":"123"}; when UTI was
            // null, Gson wrote no key and this step is skipped.
            if (j.has("UTI")) {
                String uti = j.getString("UTI");
                j.remove("UTI");
                j.put("uti", uti);
            }

            return j;

        } catch (Exception ignored) {
            return null;
        }
    }
}
