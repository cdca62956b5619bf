package com.solvodor.iwds.phone;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
