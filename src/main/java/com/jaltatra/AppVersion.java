/*
 * Holds the version as three mutable public static strings plus a release code.
 */
package com.jaltatra;

public class AppVersion {
    // Fecha release (DDMMAA) = 290922
    public static String major = "1";
    public static String minor = "3";
    public static String fixes = "0";

    public static String Release = "290922";
}
