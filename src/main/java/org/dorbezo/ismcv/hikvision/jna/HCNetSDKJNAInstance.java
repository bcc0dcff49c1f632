/*
 * Loads the native hcnetsdk library through JNA on the first call and returns that same binding
 * afterwards.
 */
package org.dorbezo.ismcv.hikvision.jna;

import com.sun.jna.Native;

public enum HCNetSDKJNAInstance {
    CLASS;

    private static HCNetSDKByJNA netSdk = null;

    public static HCNetSDKByJNA getInstance() {
        if (netSdk == null) {
            synchronized (HCNetSDKByJNA.class) {
                netSdk = Native.loadLibrary("hcnetsdk", HCNetSDKByJNA.class);
            }
        }
        return netSdk;
    }

}
