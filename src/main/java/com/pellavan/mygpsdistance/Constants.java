/*
 * Supplies the shared log tag and a helper that names a method by reading stack frame index three.
 */
package com.pellavan.mygpsdistance;

public final class Constants {
    public static final String LOG_TAG = "MyGpsDistance";

    public static String getMethodName() {
        final StackTraceElement[] stackTraceElements= Thread.currentThread().getStackTrace();
        return (stackTraceElements[3].getMethodName());
    }
}
