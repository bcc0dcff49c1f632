/*
 * Stand-in for a structure of the vendor's HikVision network SDK, which no package registry serves;
 * used so the project's code runs. Only the fields that the project uses are here.
 */
package com.hikvision.netsdk;

import android.view.Surface;

/**
 * What a playback by time shows, from when to when, and where.
 */
public class NET_DVR_VOD_PARA {

    /** Surface to draw in; may be null. */
    public Surface hWnd;
    public NET_DVR_TIME struBeginTime = new NET_DVR_TIME();
    public NET_DVR_TIME struEndTime = new NET_DVR_TIME();
    public NET_DVR_STREAM_INFO struIDInfo = new NET_DVR_STREAM_INFO();
}
