// Stand-in for the ad service's interstitial states (see AdLoader): the constants the helpers compare.
package net.mivorio.dev459376.app636516;

public final class AdState {
    public static final int IDLE = 0;
    public static final int LOADED = 1;
    public static final int FAILED = 2;
    public static final int SHOWING = 3;

    private AdState() {
    }
}
