package com.garbevia.down;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	/**
	 * Only this one builder field is set; every other builder setting stays unchanged.
	 */
	@Override
	public void a(f_2 builder) {
		// configure Glide to use ARGB_8888
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
