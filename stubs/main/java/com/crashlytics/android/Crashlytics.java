/*
 * Stand-in for the crash reporting kit (no registry serves it): an object that Fabric.with takes.
 */
package com.crashlytics.android;

public class Crashlytics {
}
