/*
 * Stand-in for a structure of the vendor's HikVision network SDK, which no package registry serves;
 * used so the project's code runs. Only the fields that the project uses are here.
 */
package com.hikvision.netsdk;

/**
 * Names the stream of a playback.
 */
public class NET_DVR_STREAM_INFO {

    /** Channel number. */
    public int dwChannel;
}
