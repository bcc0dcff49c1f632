/*
 * Stand-in for the Crashlytics kit of the Fabric crash-reporting SDK, which no package registry
 * serves. It sends no crash reports.
 */
package com.crashlytics.android;

/**
 * Empty, unlike the Fabric class, which offers static log and logException methods.
 */
public class Crashlytics {
}
