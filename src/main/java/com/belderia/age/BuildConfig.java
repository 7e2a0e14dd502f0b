package com.belderia.age;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
