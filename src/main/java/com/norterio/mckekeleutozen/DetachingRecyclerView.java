/*
 * RecyclerView that lets go of its adapter when removed from its window; otherwise it behaves
 * exactly like the base class.
 */
package com.norterio.mckekeleutozen;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing null with true removes the adapter and recycles the existing item views, after
		// the base class has finished its own detach work.
		swapAdapter(null, true);
	}
}
