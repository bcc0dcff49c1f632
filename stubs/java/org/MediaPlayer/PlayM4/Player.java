/*
 * Stand-in for the player library of the vendor's HikVision network SDK, which no package
 * registry serves; used so the project's code runs. It decodes and draws nothing: it only hands
 * out ports.
 */
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

/**
 * Hands out player ports.
 */
public class Player {

    private static final Player INSTANCE = new Player();

    private int nextPort;

    private Player() {
    }

    public static Player getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a port number that no earlier call handed out.
     */
    public synchronized int getPort() {
        // Counts up from 0 and never reuses a port or fails, whereas PlayM4 hands ports out from a
        // limited pool and gives -1 when none is free.
        return nextPort++;
    }

    /**
     * True for a handed-out port, false for any other. Nothing is drawn, so the region and the
     * holder (null to detach) are not used.
     */
    public synchronized boolean setVideoWindow(int port, int region, SurfaceHolder holder) {
        return port >= 0 && port < nextPort;
    }
}
