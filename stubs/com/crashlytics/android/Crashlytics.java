package com.crashlytics.android;

/**
 * Stand-in for Crashlytics (not served): a kit handed to Fabric.with that reports nothing.
 */
public class Crashlytics {
}
