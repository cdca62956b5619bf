/*
 * Assertion helper that logs through IwdsLog.e before it throws AssertionError, so the failure is
 * in the log even if the error is caught.
 */
package com.solvodor.iwds.utils;

public class IwdsAssert {

    /**
     * Logs the message and throws when the condition holds.
     */
    public static void dieIf(Object tag, boolean condition, String message) {
        if (condition) {
            IwdsLog.e(tag, "Assertion failed: " + message);
            throw new AssertionError(message);
        }
    }
}
