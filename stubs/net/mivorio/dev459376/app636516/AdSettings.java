// Stand-in for the ad service's settings (see AdLoader): only the banner kind the screens name.
package net.mivorio.dev459376.app636516;

public final class AdSettings {

    private AdSettings() {
    }

    public enum Banner {
        DEFAULT
    }
}
