/*
 * Stand-in for the player library of the vendor's HikVision network SDK, which no package
 * registry serves; used so the project's code runs. It decodes and draws nothing: it only hands
 * out ports and remembers the window of each.
 */
package org.MediaPlayer.PlayM4;

import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out player ports and keeps the window attached to each.
 */
public class Player {

    private static final Player INSTANCE = new Player();

    private final Map<Integer, SurfaceHolder> windows = new HashMap<>();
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
        return nextPort++;
    }

    /**
     * Attaches the holder to a handed-out port, or detaches when it is null; false for any other
     * port. The region is not used.
     */
    public synchronized boolean setVideoWindow(int port, int region, SurfaceHolder holder) {
        if (port < 0 || port >= nextPort) {
            return false;
        }
        if (holder == null) {
            windows.remove(port);
        } else {
            windows.put(port, holder);
        }
        return true;
    }
}
