/*
 * Names the string keys for transaction result fields. Each constant's value equals its own name,
 * so the key text can be read straight off the field.
 */
package com.jaltatra.kpinvocacion;

/**
 * The fields are public, static and not final, so any code can reassign a key. The change then
 * applies to every reader at once.
 */
public class KP_Codes {
    public static String RESPMESSAGE = "RESPMESSAGE";
    public static String RESPCODE = "RESPCODE";
    public static String AUTORIZATION = "AUTORIZATION";
    public static String STAN = "STAN";
    public static String PANMASKED = "PANMASKED";
    public static String RRN = "RRN";
    public static String RECIBO = "RECIBO";
    public static String TVR = "TVR";
    public static String AID = "AID";
    public static String APP_LABEL = "APP_LABEL";
    public static String ARQC = "ARQC";
    public static String CARDHOLDER = "CARDHOLDER";
    public static String TERMINALID = "TERMINALID";
    public static String MERCHANTID = "MERCHANTID";
    public static String ISSUERNAME = "ISSUERNAME";
    public static String POSENTRYMODE = "POSENTRYMODE";
    public static String CARDHASH = "CARDHASH";
}
