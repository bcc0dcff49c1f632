package org.dorbezo.ismcv.hikvision.jna;

import com.sun.jna.Library;

/**
 * JNA binding of the native "hcnetsdk" library, for the calls the Java SDK does not offer.
 */
public interface HCNetSDKByJNA extends Library {

    /**
     * Opens the sound of a live preview; JNA maps the C int result to a boolean.
     */
    boolean NET_DVR_OpenSound(int lRealHandle);
}
