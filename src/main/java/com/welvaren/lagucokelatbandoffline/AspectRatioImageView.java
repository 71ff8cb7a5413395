package com.welvaren.lagucokelatbandoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. The available space can also be
 * capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit mask: 0x01 turns on width adjustment and 0x02 turns on height. A value
		// of 3 sets both, and the default 0 sets neither.
		adjustWidth = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		adjustHeight = (arr.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		// -1 means no ancestor limit, and the ancestor walk in onMeasure is skipped.
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		arr.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		final int paddingW = getPaddingLeft() + getPaddingRight();
		final int paddingH = getPaddingTop() + getPaddingBottom();

		// Padding is taken out here and added back into the exact specs below, so the drawable is
		// scaled to the content area only.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingW;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingH;
		// if we have a parent container specified, and our width/height ratio attributes don't
		//     come out to 1.0, then subtract padding from widths and heights first
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up from the direct parent and stops at the first ancestor whose id matches, or
			// at the top of the chain, whose parent (a window's root) is not a view.
			View parent = (getParent() instanceof View) ? (View) (getParent()) : null;
			while (parent != null) {
				if (parent.getId() == parentId) {
					final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					if (parentParams != null) {
						// A positive layout size (a fixed dimension) wins. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the ancestor's last
						// measured size. Example: width 400, ratio 0.5, padding 20 gives 180.
						final double parentWidth = (parentParams.width > 0 ?
								((parentParams.width * widthRatio) - paddingW) : ((parent.getMeasuredWidth() * widthRatio) - paddingW));
						final double parentHeight = (parentParams.height > 0 ?
								((parentParams.height * heightRatio) - paddingH) : ((parent.getMeasuredHeight() * heightRatio) - paddingH));
						// if one or both of the sizes is greater than zero, and the proposed size, then 
						//     take the dimension(s) that are less, and continue
						if ((parentWidth > 0) && availableWidth > parentWidth) {
							availableWidth = parentWidth;
						}
						if ((parentHeight > 0) && availableHeight > parentHeight) {
							availableHeight = parentHeight;
						}
					}
					break;
				}
				parent = (parent.getParent() instanceof View) ? (View) (parent.getParent()) : null;
			}
		}

		// get our drawable, and get out early if we don't have one (or we're not adjusting width or height)
		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrinsicsWidth = d.getIntrinsicWidth();
				double intrinsicsHeight = d.getIntrinsicHeight();
				// getIntrinsicWidth/Height return -1 for drawables with no intrinsic size, so
				// those are measured normally.
				if (intrinsicsWidth > 0 && intrinsicsHeight > 0) {
					// Scales uniformly by the smaller ratio so both sides fit. Example: 300x300
					// available and a 100x50 drawable give min(3, 6) = 3, so 300x150 plus padding.
					// abs keeps the factor positive when padding exceeds the spec size.
					final double factor = Math.min(Math.abs(availableWidth / intrinsicsWidth), Math.abs(availableHeight / intrinsicsHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((intrinsicsWidth * factor) + 0.5) + paddingW, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((intrinsicsHeight * factor) + 0.5) + paddingH, MeasureSpec.EXACTLY)
							);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			// we only want to adjust width, so we'll use available width and get the actual height (rounded to the nearest pixel)
			else if (adjustWidth) {
				double intrinsicsWidth = d.getIntrinsicWidth();
				if (intrinsicsWidth > 0) {
					// calc the needed height
					final double neededHeight = availableWidth * d.getIntrinsicHeight() / intrinsicsWidth;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (0.5 + neededHeight) + paddingH, MeasureSpec.EXACTLY)
							);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustHeight) {
				double intrinsicsHeight = d.getIntrinsicHeight();
				if (intrinsicsHeight > 0) {
					// Mirror of the width case: the height spec is kept and the width is derived
					// from the drawable's ratio.
					final double neededWidth = availableHeight * d.getIntrinsicWidth() / intrinsicsHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + neededWidth) + paddingW, MeasureSpec.EXACTLY),
							heightMeasureSpec
							);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
