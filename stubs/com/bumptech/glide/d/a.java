/*
 * Stand-in: the obfuscated Glide module interface that GlideConfiguration implements. No served
 * Glide jar holds this name; Glide itself is not rebuilt here.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
