/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads, once,
 * whether width, height or both drive the size, plus an optional ancestor id and two ratios.
 * onMeasure first caps the space available by that ancestor's size times the ratios, then hands
 * EXACTLY specs built from the drawable's intrinsic size to ImageView's own measuring. With no
 * drawable, no driving flag, or a non-positive intrinsic size, the incoming specs are passed
 * through unchanged.
 */
package com.norterio.mckekeleutozen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthDriven;
    private final boolean heightDriven;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the integer at styleable index 0 marks width-driven and bit 2 marks
        // height-driven, so a value of 3 sets both and the default 0 sets neither, which leaves
        // plain ImageView measuring.
        widthDriven = (ta.getInt(0, 0) & 1) == 1;
        heightDriven = (ta.getInt(0, 0) & 2) == 2;
        // -1 when the attribute is absent, which disables the ancestor cap in onMeasure.
        targetViewId = ta.getResourceId(2, -1);
        // Both ratios default to 1.0, and the ancestor cap is applied only when at least one
        // differs from 1.0; width comes from index 3 and height from index 1.
        widthRatio = ta.getFloat(3, 1.0f);
        heightRatio = ta.getFloat(1, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int origWidthMeasureSpec, int origHeightMeasureSpec) {

        int origWidthMeasureSpecMode = MeasureSpec.getMode(origWidthMeasureSpec);
        int origHeightMeasureSpecMode = MeasureSpec.getMode(origHeightMeasureSpec);
        int origWidthMeasureSpecSize = MeasureSpec.getSize(origWidthMeasureSpec);
        int origHeightMeasureSpecSize = MeasureSpec.getSize(origHeightMeasureSpec);

        // Padding is taken off the limits so the ratio math works on the content area, and it is
        // added back onto the specs passed to super.
        int padding = getPaddingLeft() + getPaddingRight();
        int padding2 = getPaddingTop() + getPaddingBottom();
        // The spec mode is not consulted, so the spec size is used as the limit whatever the mode.
        double maxWidth = MeasureSpec.getSize(origWidthMeasureSpec) - padding;
        double maxHeight = MeasureSpec.getSize(origHeightMeasureSpec) - padding2;

        // Limit the size to a fraction of the ancestor view with the configured id
        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up while parents are Views and stops at the first ancestor whose id matches;
            // if none matches, the limits stay as computed above.
            for (ViewParent viewParent = getParent(); viewParent instanceof View; viewParent = viewParent.getParent()) {
                View parent = (View)viewParent;
                if (parent.getId() == targetViewId) {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        // Uses the ancestor's fixed layout width when positive, else its last
                        // measured width. For example, 1000 px times 0.5 minus 20 px of padding
                        // gives 480, so a limit of 900 becomes 480.
                        double minWidth = ((double)(parentLayoutParams.width > 0 ? parentLayoutParams.width : parent.getMeasuredWidth())) * widthRatio - (double)padding;
                        double minHeight = ((double)(parentLayoutParams.height > 0 ? parentLayoutParams.height : parent.getMeasuredHeight())) * heightRatio - (double)padding2;
                        // The cap can only shrink a limit, never grow it, and a non-positive
                        // result is ignored.
                        if (minWidth > 0 && maxWidth > minWidth) maxWidth = minWidth;
                        if (minHeight > 0 && maxHeight > minHeight) maxHeight = minHeight;
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            if (widthDriven && heightDriven) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Scales by the smaller ratio so the image fits inside both limits. For
                    // example, limits 400x300 and a 200x100 drawable give ratios 2 and 3, so the
                    // result is 400x200 plus padding.
                    double widthRatio = Math.abs(maxWidth / intrinsicWidth);
                    double heightRatio = Math.abs(maxHeight / intrinsicHeight);

                    double ratio = Math.min(widthRatio, heightRatio);

                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * ratio + 0.5) + padding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * ratio + 0.5) + padding2, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawables with no intrinsic size report -1, so the proportions are unknown
                    // and the original specs are used.
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else if (widthDriven) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec is kept, and the height is the limit width times intrinsic
                    // height over intrinsic width. For example, a limit of 300 with a 600x400
                    // drawable gives 200 plus vertical padding.
                    super.onMeasure(origWidthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)(
                                    0.5 + maxWidth * d.getIntrinsicHeight() / intrinsicWidth
                            ) + padding2, MeasureSpec.EXACTLY));

                } else {
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else if (heightDriven) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Mirrors the width-driven case: the width is derived from the height limit,
                    // and the height spec is kept.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(
                                    0.5 + maxHeight * d.getIntrinsicWidth() / intrinsicHeight
                            ) + padding, MeasureSpec.EXACTLY),
                            origHeightMeasureSpec);

                } else {
                    super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
                }
            } else {
                super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
            }
        } else {
            super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
        }
    }
}
