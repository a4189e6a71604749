package cn.lorrelix.mama.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
