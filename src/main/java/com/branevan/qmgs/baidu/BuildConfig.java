package com.branevan.qmgs.baidu;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
