/*
 * Stand-in for a structure of the vendor's HikVision network SDK, which no package registry serves;
 * used so the project's code runs. Only the fields that the project uses are here.
 */
package com.hikvision.netsdk;

/**
 * Compression settings of a stream.
 */
public class NET_DVR_COMPRESSION_INFO_V30 {

    public byte byResolution;
    public int dwVideoBitrate;
}
