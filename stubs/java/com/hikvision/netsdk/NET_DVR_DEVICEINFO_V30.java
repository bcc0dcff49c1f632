/*
 * Stand-in for a structure of the vendor's HikVision network SDK, which no package registry serves;
 * used so the project's code runs. Only the fields that the project uses are here.
 */
package com.hikvision.netsdk;

/**
 * What a login tells about the device; the SDK fills it.
 */
public class NET_DVR_DEVICEINFO_V30 {

    /** Number of analog channels. */
    public byte byChanNum;
    /** First analog channel number. */
    public byte byStartChan;
    /** Low byte of the number of IP channels. */
    public byte byIPChanNum;
    /** High byte of the number of IP channels. */
    public byte byHighDChanNum;
    /** First IP channel number. */
    public byte byStartDChan;
}
