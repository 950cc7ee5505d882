/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio within the space it is given.
 * The constructor reads five XML attributes once into final fields. onMeasure first takes the
 * largest content box from the measure specs and may shrink it to a fraction of a named ancestor's
 * size. It then derives one or both sides from the drawable's intrinsic size and passes exact
 * specs to ImageView.onMeasure. With no drawable, no usable intrinsic size or no adjust bits, it
 * measures as a plain ImageView.
 */
package com.priradex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Id of the ancestor whose size caps the content box; -1 when the attribute is absent, which
	 * turns the cap off.
	 */
	private final int parentViewId;
	/**
	 * Fractions of that ancestor's width and height used for the cap. Both default to 1, and when
	 * both are 1 the ancestor is not searched at all.
	 */
	private final double widthRatio;
	private final double heightRatio;
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// The adjust attribute is a bit flag: bit 1 allows changing width, bit 2 allows changing
		// height, so 3 means both.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// Recycle only after every attribute has been read, because the TypedArray is pooled and
		// must not be used afterwards.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int desiredWidth;
		int desiredHeight;
		
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Content box from the specs: a spec of 800 with 10 px padding on each side gives 780. The
		// spec modes are not consulted, so an AT_MOST limit and an EXACTLY size are treated alike.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		if (parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
			
			View parent = null;
			View current = this;
			View parentView = null;
			
			// Find the parent view; the root's parent is not a View
			while (current.getParent() instanceof View) {
				parent = (View) current.getParent();
				if (parent.getId() == parentViewId) {
					parentView = parent;
					break;
				}
				current = parent;
			}
			
			if (parentView != null) {
				ViewGroup.LayoutParams params = parentView.getLayoutParams();
				if (params != null) {
					
					// A fixed layout width wins. MATCH_PARENT and WRAP_CONTENT are negative, so
					// they fall back to the ancestor's last measured width, which is 0 before its
					// first measure. Example: an ancestor 1000 wide with widthRatio 0.5 and
					// padding 20 gives 480.
					double parentWidth = (params.width > 0 ? params.width : parentView.getMeasuredWidth());
					parentWidth = (parentWidth * widthRatio) - horizontalPadding;
					
					double parentHeight = (params.height > 0 ? params.height : parentView.getMeasuredHeight());
					parentHeight = (parentHeight * heightRatio) - verticalPadding;
					
					// The cap can only shrink the box and is skipped when it is 0 or less; with
					// 780 from the spec and 480 from the ancestor, maxWidth becomes 480.
					maxWidth = (parentWidth > 0 && maxWidth > parentWidth? parentWidth : maxWidth);
					maxHeight = (parentHeight > 0 && maxHeight > parentHeight? parentHeight : maxHeight);
				}
			}
		}
		
		Drawable d = getDrawable();
		
		// No image to lay out
		if (d == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// We want to adjust both width and height to maintain the image's aspect ratio
		if (adjustWidth && adjustHeight) {
			double intrinsicWidth = d.getIntrinsicWidth();
			double intrinsicHeight = d.getIntrinsicHeight();
			
			// Drawables without an intrinsic size report -1, so they fall back to normal
			// measuring.
			if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			double fittedWidth = maxWidth;
			double fittedHeight = maxHeight;
			// Scale by the tighter of the two limits so the image fits both ways: a 200x100 image
			// in a 480x300 box gives min(2.4, 3.0) = 2.4, so 480x240. Math.abs keeps the scale
			// non-negative when padding exceeds the spec size.
			double resize = Math.abs(fittedWidth / intrinsicWidth);
			resize = Math.min(resize, Math.abs(fittedHeight / intrinsicHeight));
			fittedWidth = resize * intrinsicWidth;
			fittedHeight = resize * intrinsicHeight;
			
			// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
			// back because the specs include it.
			desiredWidth = (int) (fittedWidth + 0.5) + horizontalPadding;
			desiredHeight = (int) (fittedHeight + 0.5) + verticalPadding;
			
			// EXACTLY specs make ImageView take these sizes unchanged.
			super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
			
		} else if (adjustWidth) {
			double intrinsicHeight = d.getIntrinsicHeight();
			double intrinsicWidth = d.getIntrinsicWidth();
			
			if (intrinsicWidth <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// Width stays with the parent's spec and only the height is derived: a 480 box and a
			// 200x100 image give 240 plus vertical padding.
			double fittedWidth = maxWidth;
			double fittedHeight = fittedWidth * intrinsicHeight / intrinsicWidth;
			
			desiredHeight = (int) (fittedHeight + 0.5) + verticalPadding;
			
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
			
		} else if (adjustHeight) {
			double intrinsicWidth = d.getIntrinsicWidth();
			double intrinsicHeight = d.getIntrinsicHeight();
			
			if (intrinsicHeight <= 0) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			
			// Height stays with the spec and the width follows: a 300 box and a 200x100 image give
			// 600 plus horizontal padding.
			double fittedHeight = maxHeight;
			double fittedWidth = fittedHeight * intrinsicWidth / intrinsicHeight;
			
			desiredWidth = (int) (fittedWidth + 0.5) + horizontalPadding;
			
			super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
			
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
