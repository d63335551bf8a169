// Stand-in for MagTek's mtlib SDK (not served by any registry here).
package com.magtek.mobile.android.mtlib;

public enum MTConnectionState { Disconnected, Connecting, Connected, Disconnecting }
