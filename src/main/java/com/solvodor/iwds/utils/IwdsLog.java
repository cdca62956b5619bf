/*
 * Static wrappers over android.util.Log that derive the tag from any object. Info, warning and
 * error always print.
 */
package com.solvodor.iwds.utils;

import android.util.Log;

import com.solvodor.iwds.BuildOptions;

/**
 * The tag is the string itself, or the class name of any other object. Debug output is printed
 * only while BuildOptions.DEBUG holds.
 */
public class IwdsLog {

    private static String tagOf(Object tag) {
        // Passing this gives the caller's class name. A null tag throws NullPointerException,
        // since instanceof is false and getClass is then called on null.
        return (tag instanceof String) ? (String) tag : tag.getClass().getName();
    }

    public static void d(Object tag, String msg) {
        if (BuildOptions.DEBUG)
            Log.d(tagOf(tag), msg);
    }

    public static void i(Object tag, String msg) {
        Log.i(tagOf(tag), msg);
    }

    public static void w(Object tag, String msg) {
        Log.w(tagOf(tag), msg);
    }

    public static void e(Object tag, String msg) {
        Log.e(tagOf(tag), msg);
    }
}
