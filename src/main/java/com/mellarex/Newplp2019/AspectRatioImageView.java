package com.mellarex.Newplp2019;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes the image to its drawable's aspect ratio along the constrained axes, optionally capped by
 * a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView 
{
	private final boolean constrainWidth;
	private final boolean constrainHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView (Context context, AttributeSet attrs)
	{
		this (context, attrs, 0);
	}
	
	public AspectRatioImageView (Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes 
            (attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The constraint flags: 1 = width, 2 = height.
		constrainWidth = (a.getInt (R.styleable.AspectRatioImageView_constrain, 0) & 1) == 1;
		constrainHeight = (a.getInt (R.styleable.AspectRatioImageView_constrain, 0) & 2) == 2;
		parentId = a.getResourceId (R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1.0, and when both stay at 1.0 the ancestor cap is skipped even
		// if a parent id is set.
		widthRatio = a.getFloat (R.styleable.AspectRatioImageView_widthRatio, (float) 1.0);
		heightRatio =  a.getFloat (R.styleable.AspectRatioImageView_heightRatio, (float) 1.0);
		a.recycle();
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode (widthMeasureSpec);
		int heightMode = MeasureSpec.getMode (heightMeasureSpec);

		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		// Sizes here exclude padding. Padding is added back only after scaling, so it is never
		// stretched with the image.
		double desiredWidth = MeasureSpec.getSize (widthMeasureSpec) - paddingH;
		double desiredHeight = MeasureSpec.getSize (heightMeasureSpec) - paddingV;

		// If we have a parent view and a width/height ratio, scale the size
		// accordingly, but do not exceed the parent's size.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up to the nearest ancestor with the matching id. If none matches, the walk ends
			// at the root (whose parent, if any, is not a View) and no cap is applied.
			View view = getParent() instanceof View ? (View) getParent() : null;
			while (view != null)
			{
				if (view.getId() == parentId)
				{
					ViewGroup.LayoutParams params = view.getLayoutParams();
					double ratioWidth = -1;
					double ratioHeight = -1;
					if (params != null)
					{
						// First check the layout params to see if the width or height
						// is explicitly set to a value greater than zero.
						if (params.width > 0)
						ratioWidth = params.width * widthRatio - paddingH;
						else
						ratioWidth = view.getMeasuredWidth() * widthRatio - paddingH;

						if (params.height > 0)
						ratioHeight = params.height * heightRatio - paddingV;
						else
						ratioHeight = view.getMeasuredHeight() * heightRatio - paddingV;
					}

					// Limit the size to the one based on the parent view, but only
					// if that one is smaller.
					if (ratioWidth > 0 && desiredWidth > ratioWidth)
					desiredWidth = ratioWidth;
					if (ratioHeight > 0 && desiredHeight > ratioHeight)
					desiredHeight = ratioHeight;

					break;
				}

				view = view.getParent() instanceof View ? (View) view.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (constrainWidth && constrainHeight)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, and zero would divide by zero, so
				// both fall back to the default measure.
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// The smaller scale keeps both sides inside the desired box. Example: desired
					// 300x200 with intrinsic 100x100 gives scale 2, so the image is 200x200 plus
					// padding.
					// An axis measured UNSPECIFIED sets no limit; with neither limited, the drawable
					// keeps its own size.
					double wScale = widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs (desiredWidth / intrinsicWidth);
					double hScale = heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs (desiredHeight / intrinsicHeight);
					double scale = Math.min (wScale, hScale);
					if (scale == Double.MAX_VALUE)
						scale = 1;

					desiredWidth = ((int) (intrinsicWidth * scale + 0.5)) + paddingH;
					desiredHeight = ((int) (intrinsicHeight * scale + 0.5)) + paddingV;

					super.onMeasure
						(
						 MeasureSpec.makeMeasureSpec ((int) desiredWidth, MeasureSpec.EXACTLY),
						 MeasureSpec.makeMeasureSpec ((int) desiredHeight, MeasureSpec.EXACTLY)
						);
				}
				else
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
			else if (constrainWidth)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// Adding 0.5 before the int cast rounds to nearest. Example: width 200 with
					// intrinsic 100x50 gives height 100 plus padding.
					desiredHeight = ((int) (0.5 + desiredWidth * intrinsicHeight / intrinsicWidth)) + paddingV;
					// The width spec carries the width the height was taken from, capped or not.
					super.onMeasure
						(
						 MeasureSpec.makeMeasureSpec ((int) desiredWidth + paddingH, widthMode),
						 MeasureSpec.makeMeasureSpec ((int) desiredHeight, MeasureSpec.EXACTLY)
						);
				}
				else
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
			else if (constrainHeight)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = drawable.getIntrinsicWidth();
					desiredWidth = ((int) (0.5 + desiredHeight * intrinsicWidth / intrinsicHeight)) + paddingH;

					super.onMeasure
						(
						 MeasureSpec.makeMeasureSpec ((int) desiredWidth, MeasureSpec.EXACTLY),
						 MeasureSpec.makeMeasureSpec ((int) desiredHeight + paddingV, heightMode)
						);
				}
				else
					super.onMeasure (widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure (widthMeasureSpec, heightMeasureSpec);
	}
}
