/*
 * Holds the styleable attribute arrays of three custom views as constants; neither class can be
 * instantiated.
 */
package net.mivorio.dev459376.app636516;

/** The styleables the custom views read. */
final class ResourceIds {

    private ResourceIds() {
    }

    static final class Styleables {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleables() {
        }
    }
}
