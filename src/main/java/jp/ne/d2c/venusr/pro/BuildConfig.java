package jp.ne.d2c.venusr.pro;

public final class BuildConfig {

    public final static boolean DEBUG = false;
}
