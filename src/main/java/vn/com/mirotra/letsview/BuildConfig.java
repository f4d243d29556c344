package vn.com.mirotra.letsview;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
