package com.e5e.weijiaxyfq123;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
