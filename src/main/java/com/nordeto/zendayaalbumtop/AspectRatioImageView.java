package com.nordeto.zendayaalbumtop;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio on the axes chosen by the flags,
 * optionally capping the space to a fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute holds the axis flags: 1 adjusts the width, 2 adjusts the height
		adjustWidth = ((array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		adjustHeight = ((array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// -1 means no ancestor is targeted, and onMeasure then skips the ancestor cap.
		targetViewId = array.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
		// Both ratios default to 1.0. The ancestor cap applies only when at least one of them
		// differs from 1.0.
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizPadding = getPaddingLeft() + getPaddingRight();
		int vertPadding = getPaddingTop() + getPaddingBottom();

		// The measure spec sizes, less padding, are the maximum values
		double widthMax = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
		double heightMax = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;

		// Example: ancestor 400 px wide, widthRatio 0.5, horizontal padding 20 gives a width cap
		// of 180 px, used only if the spec allows more.
		if ((targetViewId != -1) && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Get actual size of referenced view
			// The search ends at the window's root, whose parent is not a View.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				View vw = (View) parent;
				if (vw.getId() == targetViewId) {
					ViewGroup.LayoutParams vwLP = vw.getLayoutParams();
					if (vwLP != null) {
						// Adjust max width/height to ratio of targeted view's size
						double vwW = (vwLP.width > 0) ? vwLP.width : vw.getMeasuredWidth();
						vwW *= widthRatio;
						vwW -= horizPadding;
						double vwH = (vwLP.height > 0) ? vwLP.height : vw.getMeasuredHeight();
						vwH *= heightRatio;
						vwH -= vertPadding;
						// A non-positive cap is ignored, so an ancestor not yet measured cannot
						// collapse this view to nothing.
						if ((vwW > 0.0) && (widthMax > vwW)) {
							widthMax = vwW;
						}
						if ((vwH > 0.0) && (heightMax > vwH)) {
							heightMax = vwH;
						}
					}
					// Only the nearest ancestor with the id is considered.
					break;
				}
			}
		}

		// The size of the view
		Drawable imgDrawable = getDrawable();
		if (imgDrawable != null) {
			if (adjustWidth && adjustHeight) {
				// Get the size of the image
				double imgW = imgDrawable.getIntrinsicWidth();
				double imgH = imgDrawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1. Default measuring avoids dividing
				// by zero or a negative size.
				if ((imgW <= 0.0) || (imgH <= 0.0)) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// The smaller scale keeps both axes inside their maximums. Example: image 200x100,
				// max 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding. abs keeps the
				// scale non-negative when padding exceeds the spec size.
				double scale = Math.min(Math.abs(widthMax/imgW), Math.abs(heightMax/imgH));
				// Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
				int w = (int) ((imgW * scale) + 0.5) + horizPadding;
				int h = (int) ((imgH * scale) + 0.5) + vertPadding;

				// Set to the computed size, and rely on the super class to enforce min/max.
				super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			} else if (adjustWidth) {
				// Get the height of the image
				double imgW = imgDrawable.getIntrinsicWidth();
				if (imgW <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Width comes from the spec and height follows the ratio. Example: image 200x100,
				// widthMax 300 gives scale 1.5, so height 150 plus vertical padding.
				double scale = widthMax / imgW;
				double imgH = imgDrawable.getIntrinsicHeight();
				int h = (int) ((imgH * scale) + 0.5) + vertPadding;

				// Set to the computed size, and rely on the super class to enforce min/max.
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			} else if (adjustHeight) {
				// Get the width of the image
				double imgH = imgDrawable.getIntrinsicHeight();
				if (imgH <= 0.0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Height comes from the spec and width follows the ratio, mirroring the width-only
				// case.
				double scale = heightMax / imgH;
				double imgW = imgDrawable.getIntrinsicWidth();
				int w = (int) ((imgW * scale) + 0.5) + horizPadding;

				// Set to the computed size, and rely on the super class to enforce min/max.
				super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				// Rely on the default behaviour.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Rely on the default behaviour.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
