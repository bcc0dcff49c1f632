/*
 * Stand-in for a structure of the vendor's HikVision network SDK, which no package registry serves;
 * used so the project's code runs. Only the fields that the project uses are here.
 */
package com.hikvision.netsdk;

/**
 * A point in time to the minute; the month runs 1–12.
 */
public class NET_DVR_TIME {

    public int dwYear;
    public int dwMonth;
    public int dwDay;
    public int dwHour;
    public int dwMinute;
}
