/*
 * Glide module that applies one builder option, asking Glide to prefer ARGB_8888 when decoding
 * images.
 */
package com.norterio.mckekeleutozen;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
	public final void applyOptions(android.content.Context context, GlideBuilder builder) {
		// Decode images as ARGB_8888
		builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) {
	}

}
