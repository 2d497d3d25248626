package fr.norvivan.paradisislam1;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 keeps alpha and full colour at 4 bytes per pixel, twice the memory of RGB_565.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
