// Stand-in for Crashlytics (crash reporting service, not rebuilt): a kit handed to Fabric.with.
package com.crashlytics.android;

public class Crashlytics {
}
