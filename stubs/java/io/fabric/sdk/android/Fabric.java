/*
 * Stand-in for the Fabric crash-reporting SDK, which no package registry serves. It starts no kit
 * and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton;

    /**
     * Sets up Fabric once per process and returns the running instance.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        // The context and any kits are never read here, where Fabric's with takes only Kit objects
        // and sets up each one on its first call.
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }
}
