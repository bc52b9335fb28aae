package com.Telnezo.songs.safouanee;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that maintains a specified aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	// Config params.
	private final boolean matchWidth, matchHeight;
    /**
     * Stays View.NO_ID when no target ancestor is set; onMeasure treats it as "no ratio limit".
     */
    private final int targetViewId;
    /**
     * Ratios of the target ancestor's size; the limit applies only when a target is set and at
     * least one ratio differs from 1.0.
     */
    private final double widthRatio;
    private final double heightRatio;

	/**
	 * Delegates with defStyle 0, so only the XML attributes and theme supply values.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Get the options from the XML (flag 1: match width, flag 2: match height).
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 1) == 1;
		// A flag value of 3 sets both bits, so the drawable is fitted into the box in both
		// directions.
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 2) == 2;
        // Defaults to View.NO_ID when the attribute is absent.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Every read must happen before recycle, because the TypedArray is returned to a shared
		// pool.
		a.recycle();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
    @Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get the padding.
        final int hPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int vPadding = this.getPaddingTop() + this.getPaddingBottom();

        // Max available width & height.
        double availWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        // Spec sizes are read without their mode, so an UNSPECIFIED spec of size 0 gives minus the
        // padding here.
        double availHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        /*
         * Limit the available width/height to the given ratios
         * of the size of the target ancestor view.
         */
        if ((targetViewId != View.NO_ID)
                && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent nxtParent = this.getParent();
            View par = null;
            // The root view's parent is the window's ViewParent, not a View, so the climb ends there.
            while ((nxtParent instanceof View)
                    && !((par=(View)nxtParent).getId() == targetViewId)) {
                nxtParent = par.getParent();
            }
            if ((par != null) && (par.getId() == targetViewId)) {
                ViewGroup.LayoutParams params = par.getLayoutParams();
                if (params != null) {
                    double parWidth, parHeight;
                    // A layout width of 0 or less (MATCH_PARENT, WRAP_CONTENT or 0) has no fixed
                    // size, so the ancestor's last measured width is used. It may still be 0
                    // before its first measure.
                    if (params.width <= 0) {
                        parWidth = par.getMeasuredWidth();
                    } else {
                        parWidth = params.width;
                    }
                    // For example, a 1000 px wide ancestor, ratio 0.5 and 20 px padding give 1000
                    // * 0.5 - 20 = 480.
                    parWidth *= widthRatio;
                    parWidth -= hPadding;
                    if (params.height <= 0) {
                        parHeight = par.getMeasuredHeight();
                    } else {
                        parHeight = params.height;
                    }
                    parHeight *= heightRatio;
                    parHeight -= vPadding;
                    // The ancestor limit can only shrink the space, never enlarge it. A result of
                    // 0 or less, such as from an unmeasured ancestor, is ignored.
                    if ((parWidth > 0) && (availWidth > parWidth)) {
                        availWidth = parWidth;
                    }
                    if ((parHeight > 0) && (availHeight > parHeight)) {
                        availHeight = parHeight;
                    }
                }
            }
        }

        // Resize only if there is a drawable.
        Drawable draw = this.getDrawable();
        if (draw != null) {
            // Uses the smaller scale so the drawable fits inside the box. For example, 200x100 in
            // 300x300 gives min(1.5, 3.0) = 1.5, so 300x150.
            if (matchWidth && matchHeight) {
                /*
                 * Resize width and height to max size keeping width to
                 * height ratio.
                 */

                // Max scale factor.
                final double drawWidth = draw.getIntrinsicWidth();
                final double drawHeight = draw.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so they fall back to the default
                // measure.
                if ((drawWidth > 0) && (drawHeight > 0)) {
                    final double scale;
					scale = Math.min(
							Math.abs(availWidth / drawWidth),
							Math.abs(availHeight / drawHeight));

					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					final double newDrawWidth = (drawWidth * scale) + 0.5;
					final double newDrawHeight = (drawHeight * scale) + 0.5;
					// EXACTLY forces these sizes. Padding is added back because the available
					// space excluded it.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) newDrawWidth + hPadding,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							(int) newDrawHeight + vPadding,
							MeasureSpec.EXACTLY));
				} else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                /*
                 * Resize width to max width keeping width to
                 * height ratio.
                 */

                // Intrinsic width of the drawable.
                final double drawWidth = draw.getIntrinsicWidth();
                if (drawWidth > 0) {
					// The height follows the width. For example, a 200x100 drawable with 400 px
					// available gives 400 * 100 / 200 + 0.5, which is 200.
					final double newDrawHeight = ((availWidth
							* draw.getIntrinsicHeight()) / drawWidth) + 0.5;

					// Set final height.
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec((int) newDrawHeight + vPadding,
									MeasureSpec.EXACTLY));
                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                /*
                 * Resize height to max height keeping width to
                 * height ratio.
                 */

                // Intrinsic height of the drawable.
                final double drawHeight = draw.getIntrinsicHeight();
                if (drawHeight > 0) {
					// Mirror of the width case: 400 px of height for a 200x100 drawable gives a
					// width of 800.
					final double newDrawWidth = ((availHeight
							* draw.getIntrinsicWidth()) / drawHeight) + 0.5;

					// Set final width.
					super.onMeasure(MeasureSpec.makeMeasureSpec(
							(int) newDrawWidth + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
                } else {

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // No Resize.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
		} else {
            // No Resize since no drawable.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
	
}
