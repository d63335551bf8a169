// Stand-in for MagTek's mtlib SDK (not served by any registry here): the reader commands the code
// names, in this stand-in's own command numbering.
package com.magtek.mobile.android.mtlib;

public class MTDeviceConstants {
    public static final String SCRA_DEVICE_COMMAND_STRING_SET_LED_ON = "4D0101";
    public static final String SCRA_DEVICE_COMMAND_STRING_SET_LED_OFF = "4D0100";
}
