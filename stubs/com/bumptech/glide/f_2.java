/*
 * Stand-in: the obfuscated Glide builder handed to a module; only its decode format field. No
 * served Glide jar holds this name; Glide itself is not rebuilt here.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** The decode format that Glide's bitmaps use. */
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
