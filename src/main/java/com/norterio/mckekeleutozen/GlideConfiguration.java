package com.norterio.mckekeleutozen;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

	@Override
	public final void a(GlideBuilder builder) {
		// Decode images as ARGB_8888
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
