package mirabex.apps.autoanswerphonecallpro;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
