/*
 * Sizes an ImageView so that its content follows the drawable's aspect ratio. The constructor
 * reads the styled attributes once into final fields. onMeasure starts from the sizes in the
 * incoming measure specs, minus padding. It can then shrink those sizes to a fraction of a
 * referenced ancestor's size. Depending on the adjust flags, it replaces one or both specs with
 * EXACTLY specs derived from the drawable's intrinsic size before calling ImageView.onMeasure.
 * With no drawable, no flags or a non-positive intrinsic size, the original specs pass through
 * unchanged.
 */
package com.mitalin.ayat.al_kursi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no reference view, and onMeasure then skips the ancestor search entirely.
	 */
	private final int referenceViewId;
	/**
	 * Both ratios default to 1.0. When both stay 1.0, a reference id has no effect, because the
	 * ancestor search only runs when a ratio differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: 0x01 enables width adjustment and 0x02 height
		// adjustment. A value of 3 sets both, which scales the image to fit inside both bounds.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		
		// Only the spec size is used and the mode is ignored, so AT_MOST and EXACTLY bounds are
		// treated alike as the space available for content.
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// Limit the available size to a fraction of the referenced ancestor's size
		if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Only the first ancestor with a matching id is used. The search stops there even if
			// that ancestor has no layout params.
			// The walk ends at the window root, whose parent is not a View.
			for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
				View v = (View)p;
				if (v.getId() == referenceViewId) {
					ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
					if (layoutParams != null) {
		        		// A positive layout size (a fixed pixel value rather than MATCH_PARENT or
		        		// WRAP_CONTENT) wins over the ancestor's measured size. Example: width 600
		        		// with widthRatio 0.5 and 20 px of horizontal padding gives w = 280.
		        		double w = layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth();
		        		w *= widthRatio; w -= horizontalPadding;
		
		        		double h = layoutParams.height > 0 ? layoutParams.height : v.getMeasuredHeight();
		        		h *= heightRatio; h -= verticalPadding;
		        		
		        		// The ancestor limit can only shrink the desired size, never enlarge it,
		        		// and a non-positive limit is ignored.
		        		if (w > 0 && desiredWidth > w)
		        			desiredWidth = w;
		        		if (h > 0 && desiredHeight > h)
		        			desiredHeight = h;
					}
	        		break;
				}
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double intrW = d.getIntrinsicWidth();
				double intrH = d.getIntrinsicHeight();
				if (intrW > 0.0 && intrH > 0.0) {
					double rel1 = desiredWidth / intrW;
					double rel2 = desiredHeight / intrH;
					// The smaller scale factor keeps the image inside both bounds. Example:
					// desired 300x300 and intrinsic 200x100 give rel1 = 1.5 and rel2 = 3, so rel =
					// 1.5 and the content is 300x150. Adding 0.5 before the int cast rounds to the
					// nearest pixel.
					double rel = Math.min(Math.abs(rel1), Math.abs(rel2));
					int width = horizontalPadding + (int)(0.5 + rel * intrW);
					int height = verticalPadding + (int)(0.5 + rel * intrH);
					
				    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				    				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth){
				double intrW = d.getIntrinsicWidth();
				if (intrW > 0.0) {
					// The width spec is kept and the height follows from it. Example: desired
					// width 300 and intrinsic 200x100 give a height of 150 plus vertical padding.
					int height = verticalPadding + (int)(0.5 + desiredWidth * d.getIntrinsicHeight() / intrW);
					
				    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight){
				double intrH = d.getIntrinsicHeight();
				if (intrH > 0.0) {
					// The height spec is kept and the width follows from it. Example: desired
					// height 150 and intrinsic 200x100 give a width of 300 plus horizontal
					// padding.
					int width = horizontalPadding + (int)(0.5 + desiredHeight * d.getIntrinsicWidth() / intrH);
					
				    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
			    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
