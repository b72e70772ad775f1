package net.mivorio.dev459376.app636516;

/** The largest bitmap the GPU takes, as the first hardware draw of MaxTextureSizeLinearLayout found it. */
final class TextureLimits {
    static volatile int maxWidth = 2048;
    static volatile int maxHeight = 2048;

    private TextureLimits() {
    }
}
