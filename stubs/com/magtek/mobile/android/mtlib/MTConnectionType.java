// Stand-in for MagTek's mtlib SDK (not served by any registry here).
package com.magtek.mobile.android.mtlib;

public enum MTConnectionType { USB }
