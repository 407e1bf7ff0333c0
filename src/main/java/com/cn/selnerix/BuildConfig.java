package com.cn.selnerix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
