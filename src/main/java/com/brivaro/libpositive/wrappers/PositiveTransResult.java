/*
 * Holds the outcome of one card payment transaction as a mutable set of fields that callers fill
 * through setters and read back through getters, and turns that state into an org.json JSONObject.
 * getJSONObject serialises every field with Gson, removes two internal flags, drops two more keys
 * unless the flavour string asks for them, rewrites the EMV cryptogram bytes as an upper-case hex
 * string and renames the UTI key to lower case. byteArrayToHexString does the hex step and is also
 * public and static for other callers. Nothing enforces an order between setters; serialisation
 * reflects whatever has been set when it runs.
 */
package com.brivaro.libpositive.wrappers;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are package-private and carry no Gson annotations, so Gson reflection uses their Java
 * names as JSON keys; renaming a field changes the keys that getJSONObject emits and the keys it
 * later looks up.
 */
public class PositiveTransResult {
    private String transType;

    /**
     * transResponse and transDetails are stored and readable but are always removed from
     * getJSONObject output.
     */
    boolean transResponse;
    boolean transDetails;
    /**
     * These flags start false, so an unset result reads as neither approved, partially approved
     * nor cancelled; transPartiallyApproved only reaches the JSON when the flavour check allows
     * it.
     */
    boolean transApproved = false;
    boolean transPartiallyApproved = false;
    boolean transCancelled = false;

    /**
     * Emitted in JSON under the key "uti" rather than "UTI", and only when non-null.
     */
    String UTI;
    long amountTrans;
    long amountGratuity; // aka Tip
    long amountCashback;
    long amountDiscount;
    long amountSurcharge;
    /**
     * Kept separately from amountSurcharge; nothing in this class derives one from the other.
     */
    float surchargeRate;

    boolean cvmSigRequired;
    boolean cvmPinVerified;

    String transCurrencyCode;
    String terminalId;
    String merchantId;
    String softwareVersion;
    String merchantReference;
    /**
     * Primitive fields such as this one are always written by Gson, so an unset receipt number
     * appears in JSON as 0.
     */
    int receiptNumber = 0;
    String retrievalReferenceNumber;
    String responseCode;
    String stan;
    String authorisationCode;
    String merchantTokenId;

    String cardPan;
    String cardExpiryDate;
    String cardStartDate;
    String cardScheme;
    String cardPanSequenceNumber;
    String cardType;

    String paymentId;
    String shortPaymentId;
    String fingerPrint;
    String emvAid;
    String emvTsi;
    String emvTvr;
    String emvCardholderName;
    /**
     * Serialised as a hex string built from its first eight bytes; an array shorter than eight
     * makes getJSONObject fail and return null, and bytes past the eighth are dropped.
     */
    byte[] emvCryptogram;
    String emvCryptogramType;

    /**
     * Gson writes this as a nested object alongside the flat errorText and errorCode strings.
     */
    PositiveError error;
    String errorText;
    String errorCode;

    public void setAmountCashback(long amountCashback) {
        this.amountCashback = amountCashback;
    }

    public void setAmountDiscount(long amountDiscount) { this.amountDiscount = amountDiscount; }

    public void setAmountGratuity(long amountGratuity) {
        this.amountGratuity = amountGratuity;
    }

    public void setAmountSurcharge(long amountSurcharge) {
        this.amountSurcharge = amountSurcharge;
    }

    public void setAmountTrans(long amount) {
        this.amountTrans = amount;
    }

    public void setAuthorisationCode(String authorisationCode) {
        this.authorisationCode = authorisationCode;
    }

    public void setCardExpiryDate(String cardExpiryDate) {
        this.cardExpiryDate = cardExpiryDate;
    }

    public void setCardPan(String cardPan) {
        this.cardPan = cardPan;
    }

    public void setCardPanSequenceNumber(String cardPanSequenceNumber) { this.cardPanSequenceNumber = cardPanSequenceNumber; }

    public void setCardScheme(String cardScheme) {
        this.cardScheme = cardScheme;
    }

    public void setCardStartDate(String cardStartDate) {
        this.cardStartDate = cardStartDate;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCvmPinVerified(boolean cvmPinVerified) {
        this.cvmPinVerified = cvmPinVerified;
    }

    public void setCvmSigRequired(boolean cvmSigRequired) {
        this.cvmSigRequired = cvmSigRequired;
    }

    public void setEmvAid(String emvAid) { this.emvAid = emvAid; }

    public void setEmvCardholderName(String emvCardholderName) {
        this.emvCardholderName = emvCardholderName;
    }

    /**
     * Keeps the caller's array reference, so later changes to that array show up in this result
     * and its JSON.
     */
    public void setEmvCryptogram(byte[] emvCryptogram) {
        this.emvCryptogram = emvCryptogram;
    }

    public void setEmvCryptogramType(String emvCryptogramType) {
        this.emvCryptogramType = emvCryptogramType;
    }

    public void setEmvTsi(String emvTsi) { this.emvTsi = emvTsi; }

    public void setEmvTvr(String emvTvr) {
        this.emvTvr = emvTvr;
    }

    public void setError(PositiveError error) {
        this.error = error;
    }

    public void setFingerPrint(String fingerPrint) {
        this.fingerPrint = fingerPrint;
    }

    public void setMerchantId(String merchantId) { this.merchantId = merchantId; }

    public void setMerchantReference(String merchantReference) { this.merchantReference = merchantReference; }

    public void setMerchantTokenId(String tokenId) {
        this.merchantTokenId = tokenId;
    }

    public void setPaymentId(String payId) {
        this.paymentId = payId;
    }

    public void setReceiptNumber(int receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setShortPaymentId(String shortPaymentId) {
        this.shortPaymentId = shortPaymentId;
    }

    public void setSoftwareVersion(String softwareVersion) { this.softwareVersion = softwareVersion; }

    public void setStan(String stan) {
        this.stan = stan;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setTransCurrencyCode(String transCurrencyCode) {
        this.transCurrencyCode = transCurrencyCode;
    }

    public void setTransApproved(boolean transApproved) { this.transApproved = transApproved; }

    public void setTransCancelled(boolean transCancelled) { this.transCancelled = transCancelled; }

    public void setTransDetails(boolean transDetails) { this.transDetails = transDetails; }

    public void setTransPartiallyApproved(boolean transPartiallyApproved) { this.transPartiallyApproved = transPartiallyApproved; }

    public void setTransResponse(boolean transResponse) { this.transResponse = transResponse; }

    public void setTransType(String transType) { this.transType = transType; }

    public void setUTI(String UTI) {
        this.UTI = UTI;
    }

    public void setRetrievalReferenceNumber(String retrievalReferenceNumber) { this.retrievalReferenceNumber = retrievalReferenceNumber; }

    public void setSurchargeRate(float surchargeRate) { this.surchargeRate = surchargeRate; }

    public void setCardToken(String cardToken) { this.cardToken = cardToken; }

    public void setMerchantName(String merchantName) { this.merchantName = merchantName; }

    /**
     * Stores the array reference as given, as the other array setters do.
     */
    public void setMerchantLocation(String[] merchantLoc) { this.merchantLocation = merchantLoc; }

    public void setErrorText(String errText) { this.errorText = errText; }

    public void setErrorCode(String errCode) { this.errorCode = errCode; }

    public void setPenniesAmount(long amount) { penniesAmount = amount; }

    public void setTransDateTimeEpoch(long epoch) { this.transDateTimeEpoch = epoch; }

    public void setTransDateTime(String transDateTime) { this.transDateTime = transDateTime; }

    public void setCardTypeExtra(String cardTypeExtra) { this.cardTypeExtra = cardTypeExtra; }

    public void setCardholderReceipt(String[] cardRec) { this.cardholderReceipt = cardRec; }

    public void setMerchantReceipt(String[] merchRec) { this.merchantReceipt = merchRec; }

    /**
     * The L4PTokenId key is removed from JSON unless the flavour contains the matching token.
     */
    public void setL4PTokenId(String l4pTokId) { this.L4PTokenId = l4pTokId; }

    public void setMessageNo(String msgNo) { this.messageNo = msgNo; }

    /**
     * Unlike emvCryptogram, this byte array is not hex-converted and appears in JSON as a Gson
     * array of signed numbers.
     */
    public void setDigitalSignature(byte[] sig) { this.digitalSignature = sig; }

    public void setSelectedAcquirerId(final String selectedAcquirerId) { this.selectedAcquirerId = selectedAcquirerId; }
    /**
     * These five setters accept null, which replaces the empty-string default and makes Gson omit
     * the key.
     */
    public void setExternalMerchantId(final String externalMerchantId) { this.externalMerchantId = externalMerchantId; }
    public void setCardDataEntryModeCode(final String cardDataEntryModeCode) { this.cardDataEntryModeCode = cardDataEntryModeCode; }
    public void setCvmCode(final String cvmCode) { this.cvmCode = cvmCode; }
    public void setAuthorizationTypeCode(final String authorizationTypeCode) { this.authorizationTypeCode = authorizationTypeCode; }


    public String getTransType() { return transType; }
    public boolean isTransResponse() { return transResponse; }
    public boolean isTransDetails() { return transDetails; }
    public boolean isTransApproved() { return transApproved; }
    public boolean isTransPartiallyApproved() { return transPartiallyApproved; }
    public boolean isTransCancelled() { return transCancelled; }

    public String getUTI() { return UTI; }

    public long getAmountTrans() { return amountTrans; }
    public long getAmountGratuity() { return amountGratuity; }
    public long getAmountCashback() { return amountCashback; }
    public long getAmountDiscount() { return amountDiscount; }
    public long getAmountSurcharge() { return amountSurcharge; }
    public float getSurchargeRate() { return surchargeRate; }

    public boolean isCvmSigRequired() { return cvmSigRequired; }
    public boolean isCvmPinVerified() { return cvmPinVerified; }

    public String getTransCurrencyCode() { return transCurrencyCode; }
    public String getTerminalId() { return terminalId; }
    public String getMerchantId() { return merchantId; }
    public String getSoftwareVersion() { return softwareVersion; }
    public String getMerchantReference() { return merchantReference; }
    public int getReceiptNumber() { return receiptNumber; }
    public String getRetrievalReferenceNumber() { return retrievalReferenceNumber; }
    public String getResponseCode() { return responseCode; }
    public String getStan() { return stan; }
    public String getAuthorisationCode() { return authorisationCode; }
    public String getMerchantTokenId() { return merchantTokenId; }

    public String getCardPan() { return cardPan; }
    public String getCardExpiryDate() { return cardExpiryDate; }
    public String getCardStartDate() { return cardStartDate; }
    public String getCardScheme() { return cardScheme; }
    public String getCardPanSequenceNumber() { return cardPanSequenceNumber; }
    public String getCardType() { return cardType; }

    public String getPaymentId() {
        return paymentId;
    }
    public String getShortPaymentId() { return shortPaymentId; }
    public String getFingerPrint() {
        return fingerPrint;
    }
    public String getEmvAid() { return emvAid; }
    public String getEmvTsi() { return emvTsi; }
    public String getEmvTvr() { return emvTvr; }
    public String getEmvCardholderName() { return emvCardholderName; }
    public byte[] getEmvCryptogram() { return emvCryptogram; }
    public String getEmvCryptogramType() { return emvCryptogramType; }

    public PositiveError getError() { return error; }
    public String getErrorText() { return errorText; }
    public String getErrorCode() { return errorCode; }

    /**
     * Declared after the getters, but Gson still serialises them like every other instance field.
     */
    long penniesAmount;
    String transDateTime;
    long transDateTimeEpoch;
    String cardTypeExtra;
    String[] cardholderReceipt;
    String[] merchantReceipt;
    String[] merchantLocation;
    String merchantName;
    String cardToken;
    String L4PTokenId;
    String messageNo;
    byte[] digitalSignature;

    public String getCardTypeExtra() { return cardTypeExtra; }
    public long getTransDateTimeEpoch() { return transDateTimeEpoch; }
    public String getTransDateTime() { return transDateTime; }
    public long getPenniesAmount() { return penniesAmount; }
    public String getCardToken() { return cardToken; }
    public String getMerchantName() { return merchantName; }
    public String[] getMerchantLocation() { return merchantLocation; }
    public String[] getMerchantReceipt() { return merchantReceipt; }
    public String[] getCardholderReceipt() { return cardholderReceipt; }
    public String getL4PTokenId() { return L4PTokenId; }
    public String getMessageNo() { return messageNo; }
    public byte[] getDigitalSignature() { return digitalSignature; }


    /**
     * Initialised to empty strings so Gson emits these keys even when their setters are never
     * called.
     */
    String selectedAcquirerId = "";
    String externalMerchantId = "";
    String cardDataEntryModeCode = "";
    String cvmCode = "";
    String authorizationTypeCode = "";

    public String getSelectedAcquirerId() { return selectedAcquirerId; }
    public String getExternalMerchantId() { return externalMerchantId; }
    public String getCardDataEntryModeCode() { return cardDataEntryModeCode; }
    public String getCvmCode() { return cvmCode; }
    public String getAuthorizationTypeCode() { return authorizationTypeCode; }


    /**
     * The default flavour is non-null and lacks the token, so transPartiallyApproved and
     * L4PTokenId are dropped.
     */
    public JSONObject getJSONObject() {
        return getJSONObject("");
    }

    /**
     * A null flavour skips the removal block entirely, keeping both flavour-gated keys, the same
     * as a flavour that contains the token.
     */
    public JSONObject getJSONObject(final String flavour) {
        try {
            Gson gson = new Gson();
            // Gson omits null fields by default, so each has() check below is true only when the
            // matching field was set to a non-null value.
            JSONObject j = new JSONObject(gson.toJson(this, PositiveTransResult.class));

            // The two flags are removed unconditionally, whatever the flavour.
            if (j.has("transDetails")) j.remove("transDetails");
            if (j.has("transResponse")) j.remove("transResponse");
            if (flavour != null) {
                // Lower-casing first makes the token match case-insensitive, so any capitalisation
                // of it in the flavour keeps the keys.
                if (!flavour.toLowerCase().contains("optomany")) {
                    if (j.has("transPartiallyApproved")) j.remove("transPartiallyApproved");
                    if (j.has("L4PTokenId")) j.remove("L4PTokenId");
                }
            }

            // Transform the emvCryptogram into a hex string, instead of the default byte array
            if (j.has("emvCryptogram")) {
                // The output is fixed at eight bytes regardless of the stored array's length.
                byte[] b = new byte[8];

                JSONArray ja = j.getJSONArray("emvCryptogram");

                if (ja != null) {
                    for (int i = 0; i < 8; i++) {
                        // Gson writes bytes as signed numbers from -128 to 127; the cast restores
                        // each to its byte, e.g. -1 becomes 0xFF.
                        b[i] = (byte) ja.getInt(i);
                    }

                    // Assemble the hex string from the byte array
                    final String cryptogram = byteArrayToHexString(b);

                    // Replace the emvCryptogram
                    j.remove("emvCryptogram");
                    // Replaces the JSON array with its hex form, e.g. bytes {0x0A, 0xFF, ...}
                    // become "0AFF...".
                    j.put("emvCryptogram", cryptogram);
                }
            }

          // Moves the value under a lower-case key; a null UTI never reaches here because Gson
          // left the key out.
          if (j.has("UTI")) {
            final String uti = j.getString("UTI");
            j.remove("UTI");
            j.put("uti", uti);
          }

            return j;
        } catch (Exception e) {
            // Any failure, including a short cryptogram array, yields null instead of throwing, so
            // callers must check for null.
            return null;
        }
    }


    /**
     * Converts a byte array into a String of hex data
     *
     * @param byteArray the byte array to be converted
     * @return a String of hex data
     */
    public static String byteArrayToHexString(final byte[] byteArray) {
        // A null array gives an empty string rather than throwing.
        if (byteArray == null) {
            return "";
        }

        final int readBytes = byteArray.length;
        final StringBuilder hexData = new StringBuilder();
        int onebyte;

        for (int i = 0; i < readBytes; i++) {
            // The mask keeps the byte unsigned and the OR fills the top three bytes with F, so
            // toHexString always returns eight digits and substring(6) leaves exactly two; e.g.
            // 0x05 becomes 0xFFFFFF05, "ffffff05", then "05", keeping the leading zero.
            onebyte = ((0x000000FF & byteArray[i]) | 0xFFFFFF00);
            hexData.append(Integer.toHexString(onebyte).substring(6));
        }

        // Integer.toHexString gives lower case, so the result is upper-cased once at the end, e.g.
        // "0aff" becomes "0AFF".
        return hexData.toString().toUpperCase();
    }

}
