/*
 * Draws a centred horizontal row of page dots, using the checked drawable for the active page and
 * the unchecked one for the rest. init takes the dot radius from the unchecked drawable's height
 * and the spacing from a dimension resource. onMeasure asks for count times distance in width and
 * one distance in height, plus padding. Both onSizeChanged and setPageCount call resolveCentres,
 * which recomputes the dot centres from the stored width and height; onDraw then places each
 * drawable on those centres.
 */
package ata.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ata.core.R;

import java.util.Arrays;

public class ViewPagerIndicator extends View {
	
	private static final String TAG = ViewPagerIndicator.class.getSimpleName();
	
	private Drawable uncheckedDrawable;
	private Drawable checkedDrawable;
	
	private int count;
	private int activePage;
	
	private int distance;
	private int radius;
	
	private int width;
	private int height;
	
	// Indicator layout:
	// (x1, y)----(x2, y)----(x3, y)----...----(xN, y)
	
	private int yCenter;
	/**
	 * Holds one x per page. It is rebuilt whenever the count or the size changes, so its length
	 * always equals count.
	 */
	private int[] xCenters;
	
	public ViewPagerIndicator(Context context) {
		super(context);
		init(context);
	}
	
	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}
	
	public void setPageCount(int count) {
		this.count = count;
		resolveCentres();
		invalidate();
		requestLayout();
	}
	
	public void setActivePage(int page) {
		activePage = page;
		invalidate();
		requestLayout();
	}
	
	private void init(Context context) {
		uncheckedDrawable = loadDrawable(context, R.drawable.page_indicator_unchecked);
		checkedDrawable = loadDrawable(context, R.drawable.page_indicator_checked);
		// Both drawables are drawn in the same 2*radius square, so the checked one is scaled to
		// the unchecked one's height.
		radius = uncheckedDrawable.getIntrinsicHeight() / 2;
		distance = (int) context.getResources().getDimension(R.dimen.distance_between_page_indicators);
		Log.d(TAG, "Init\nRadius: " + radius + "\nDistance: " + distance);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int dw = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
		int dh = getSuggestedMinimumHeight() + getPaddingTop() + getPaddingBottom();
		int w = resolveSize(dw, widthMeasureSpec);
		int h = resolveSize(dh, heightMeasureSpec);
		Log.d(TAG, "onMeasure\nDesired size: " + dw + " x " + dh + "\nSize: " + w + " x " + h);
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected int getSuggestedMinimumWidth() {
		// For example, 3 pages with a distance of 20 ask for a width of 60; 0 pages still ask for
		// 20.
		int dashes = Math.max(count, 1); // Otherwise it's zero
		return dashes * distance;
	}
	
	@Override
	protected int getSuggestedMinimumHeight() {
		return distance;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(TAG, "Size changed: " + w + " x " + h + "(old size: " + oldw + "x" + oldh + ")");
		width = w;
		height = h;
		resolveCentres();
	}
	
	private void resolveCentres() {
		int availableWidth = width - getPaddingLeft() - getPaddingRight();
		int availableHeight = height - getPaddingTop() - getPaddingBottom();
		yCenter = getPaddingTop() + availableHeight / 2;
		// Centre of the padded area minus half the span between the first and last dot: a width of
		// 100 with no padding, 3 pages and a distance of 20 gives 50 - 20 = 30, so the centres are
		// 30, 50 and 70.
		int xStart = (int) (getPaddingLeft() + availableWidth / 2 - (count - 1f) / 2f * distance);
		xCenters = new int[count];
		for (int i = 0; i < count; i++) {
			xCenters[i] = xStart + i * distance;
		}
		Log.d(TAG, "Y: " + yCenter);
		Log.d(TAG, "Xs: " + Arrays.toString(xCenters));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d(TAG, "Draw\nCount: " + count + "\nActive: " + activePage);
		for (int i = 0; i < count; i++) {
			// If activePage is outside 0..count-1, every dot uses the unchecked drawable.
			Drawable d = i == activePage ? checkedDrawable : uncheckedDrawable;
			d.setBounds(xCenters[i] - radius, yCenter - radius, xCenters[i] + radius, yCenter + radius);
			d.draw(canvas);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static Drawable loadDrawable(Context context, int resourceId) {
		// Context.getDrawable exists from API 21; at 21 and below the deprecated
		// Resources.getDrawable is used, which is why the warning is suppressed.
		return Build.VERSION.SDK_INT <= 21 ? context.getResources().getDrawable(resourceId) : context.getDrawable(resourceId);
	}

}
