package net.mivorio.dev459376.app636516;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Asks the builder to prefer ARGB_8888 bitmaps.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
