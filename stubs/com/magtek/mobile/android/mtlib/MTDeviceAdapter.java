// Stand-in for MagTek's mtlib SDK (not served by any registry here): what the reader reports to.
package com.magtek.mobile.android.mtlib;

public interface MTDeviceAdapter {
    void OnMessage(int what, int arg1, int arg2, Object obj);
}
