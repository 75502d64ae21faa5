/*
 * Plain stand-in for Crashlytics (a crash reporting service, not served here).
 */
package com.crashlytics.android;

public class Crashlytics {
}
