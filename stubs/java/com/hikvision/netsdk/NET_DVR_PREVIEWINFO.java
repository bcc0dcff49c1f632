/*
 * Stand-in for a structure of the vendor's HikVision network SDK, which no package registry serves;
 * used so the project's code runs. Only the fields that the project uses are here.
 */
package com.hikvision.netsdk;

import android.view.SurfaceHolder;

/**
 * What a live preview shows and where.
 */
public class NET_DVR_PREVIEWINFO {

    /** Channel number. */
    public int lChannel;
    /** 0 main stream, 1 sub stream. */
    public int dwStreamType;
    /** Non-zero for a blocking connect. */
    public int bBlocked;
    /** Window to draw in; may be null. */
    public SurfaceHolder hHwnd;
}
