/*
 * Static state for the whole process: HikVision connection settings, the login id (-1 means not
 * logged in) and the channel range.
 */
package org.dorbezo.ismcv.hikvision;

public class Config {

    public static int numOfChannels = 0;
    public static String ip;
    public static int port = 8000;
    public static String userName;
    public static String password;
    public static int startCh = 0;
    public static int userId = -1;
    public static int quality = 0;
    public static int curChannel = 1;
}
