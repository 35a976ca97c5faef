/*
 * A Glide module whose only option is to prefer full ARGB_8888 bitmaps when Glide decodes images.
 */
package com.garbevia.down;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		// configure Glide to use ARGB_8888
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	/**
	 * Left empty, so this module adds no components.
	 */
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
