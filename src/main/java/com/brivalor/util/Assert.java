/*
 * Every check funnels into fail, which logs at error level under the tag "Assert" together with a
 * stack trace. assertNotNull, assertSame and assertEquals are all built on assertTrue, which calls
 * fail only when its condition is false.
 */
package com.brivalor.util;

/**
 * Checks of the library's own expectations. A failed check is reported in the log and does not
 * throw: the callers go on after it and return a value.
 */
public final class Assert {

    private static final String TAG = "Assert";

    private Assert() {
    }

    public static void fail() {
        fail("Assertion failed");
    }

    public static void fail(String message) {
        // The new Throwable is only made to capture the caller's stack for the log line; it is
        // never thrown.
        Log.e(TAG, message + "\n" + android.util.Log.getStackTraceString(new Throwable()));
    }

    public static void fail(Throwable throwable) {
        // The throwable's toString becomes the message, and its own stack trace is logged rather
        // than the current one; a null throwable gives the message "null".
        fail(String.valueOf(throwable), throwable);
    }

    public static void fail(String tag, String message) {
        fail(tag + ": " + message);
    }

    public static void fail(String message, Throwable throwable) {
        Log.e(TAG, message + "\n" + android.util.Log.getStackTraceString(throwable));
    }

    public static void assertNotNull(Object object) {
        assertNotNull("Expected a non-null value", object);
    }

    public static void assertNotNull(String message, Object object) {
        assertTrue(message, object != null);
    }

    public static void assertTrue(boolean condition) {
        assertTrue("Expected true", condition);
    }

    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            fail(message);
        }
    }

    public static void assertSame(Object expected, Object actual) {
        assertTrue("Expected the same object: " + expected + ", got: " + actual, expected == actual);
    }

    public static void assertEquals(Object expected, Object actual) {
        // Compares with null-safe equals, so two nulls pass; assertSame instead needs the very
        // same reference.
        assertTrue("Expected: " + expected + ", got: " + actual, StringUtil.equals(expected, actual));
    }
}
